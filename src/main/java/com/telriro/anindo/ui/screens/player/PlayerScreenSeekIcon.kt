/*
 * Renders the rewind icon for one seek step, drawn larger in landscape than in portrait.
 */
package com.telriro.anindo.ui.screens.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun PlayerScreenSeekIcon(seekStepMs: Long, isLandscape: Boolean) {
    Icon(
        imageVector = Icons.Default.Replay10,
        contentDescription = "-${seekStepMs / 1000}s",
        modifier = Modifier.size(if (isLandscape) 28.dp else 22.dp),
        tint = Color.White
    )
}
