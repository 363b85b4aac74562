/*
 * Draws the skip-previous icon at 20 dp in white, labelled "Sebelumnya", the same size and tint as
 * the skip-next icon.
 */
package com.telriro.anindo.ui.screens.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun SebelumnyaIcon() {
    // It uses the non-mirrored Filled set, so the arrows keep their direction in right-to-left
    // layouts.
    Icon(
        Icons.Default.SkipPrevious,
        contentDescription = "Sebelumnya",
        modifier = Modifier.size(20.dp),
        tint = Color.White
    )
}
