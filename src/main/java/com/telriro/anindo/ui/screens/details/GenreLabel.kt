/*
 * Renders one genre string as a small padded label.
 */
package com.telriro.anindo.ui.screens.details

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp

@Composable
internal fun GenreLabel(
    genre: String
) {
    // The explicit 10.sp fontSize overrides the size from labelSmall, while the style still
    // supplies the other text attributes.
    Text(
        text = genre,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        fontSize = 10.sp,
        style = MaterialTheme.typography.labelSmall
    )
}
