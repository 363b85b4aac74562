/*
 * Draws the default filled menu icon with a fixed text description for accessibility.
 */
package com.telriro.anindo.ui.screens.explore

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun ExploreMenuIcon() {
    // No tint or modifier is passed, so Icon's defaults apply.
    Icon(
        imageVector = Icons.Default.Menu,
        contentDescription = "Menu Utama"
    )
}
