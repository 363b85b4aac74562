/*
 * Lays out a play button's content in a row: a play-arrow icon, a 6dp gap, then the bold label.
 */
package com.telriro.anindo.ui.screens.details

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.PlayButtonContent(ctaLabel: String) {
    // The icon has no content description, so screen readers have only the label text that
    // follows.
    Icon(imageVector = Icons.Default.PlayArrow, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    // The label is kept to one line and ends in an ellipsis when the row is too narrow, so a long
    // label does not make the button taller.
    Text(
        text = ctaLabel,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
