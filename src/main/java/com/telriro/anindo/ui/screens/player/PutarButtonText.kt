/*
 * Renders "Putar" at 12 sp. It is private, so only this file can call it, and its receiver means
 * it can only be called inside a Row.
 */
package com.telriro.anindo.ui.screens.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.PutarButtonText() {
    Text("Putar", fontSize = 12.sp)
}
