/*
 * Shows a lock icon whose glyph and tint follow a shared boolean state: a closed, primary-coloured
 * lock when locked and an open, white lock otherwise.
 */
package com.telriro.anindo.ui.screens.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
internal fun PlayerScreenLockIcon(isLocked: MutableState<Boolean>) {
    // The function only reads isLocked and never writes it, so any toggle must happen elsewhere;
    // each change to the state recomposes this icon.
    Icon(
        imageVector = if (isLocked.value) Icons.Default.Lock else Icons.Default.LockOpen,
        contentDescription = "Kunci",
        tint = if (isLocked.value) MaterialTheme.colorScheme.primary else Color.White
    )
}
