package com.telriro.anindo

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.telriro.anindo.ui.components.AnindoBottomBar
import com.telriro.anindo.ui.navigation.Screen

/** Bottom navigation bar, hidden while the player is active, in PiP and on the settings / supporter wall routes. */
@Composable
internal fun BottomBarContent(
    isPlayerActive: Boolean,
    activity: MainActivity,
    currentRoute: String?,
    navController: NavHostController,
) {
    // The bar shows only when no player is active, the activity is not in picture-in-picture,
    // and the route is neither settings nor the supporter wall. A null route shows the bar.
    if (!isPlayerActive &&
        !activity.isInPipMode() &&
        currentRoute != Screen.Settings.route &&
        currentRoute != Screen.SupporterWall.route
    ) {
        AnindoBottomBar(navController = navController)
    }
}
