/*
 * Draws the skip-next icon at a fixed 20 dp, with a hard-coded white tint and the accessibility
 * label "Berikutnya".
 */
package com.telriro.anindo.ui.screens.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun BerikutnyaIcon() {
    // The function takes no parameters, so callers cannot resize or recolor it, and any change
    // made here affects every place it is used.
    Icon(
        Icons.Default.SkipNext,
        contentDescription = "Berikutnya",
        modifier = Modifier.size(20.dp),
        tint = Color.White
    )
}
