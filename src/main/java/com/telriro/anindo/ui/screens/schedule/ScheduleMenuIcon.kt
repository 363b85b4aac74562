/*
 * Draws the standard Material menu icon with "Menu Utama" as its content description.
 */
package com.telriro.anindo.ui.screens.schedule

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun ScheduleMenuIcon() {
    Icon(Icons.Default.Menu, "Menu Utama")
}
