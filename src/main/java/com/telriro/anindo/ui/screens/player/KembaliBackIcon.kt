/*
 * Draws a white back arrow labelled "Kembali". With no size modifier it takes the Material Icon
 * default of 24 dp, and it mirrors in right-to-left layouts.
 */
package com.telriro.anindo.ui.screens.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun KembaliBackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali", tint = Color.White)
}
