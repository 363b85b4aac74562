/*
 * Draws a white back-arrow icon with a fixed accessibility label and no click handling of its own.
 */
package com.telriro.anindo.ui.screens.ongoing

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object OngoingBackIcon {
    @Composable
    fun Content() {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Kembali",
            tint = Color.White
        )
    }
}
