package com.telriro.anindo

import androidx.compose.runtime.Composable
import com.telriro.anindo.ui.navigation.Screen

/** Bottom navigation bar, hidden while the player is active, in PiP and on the settings / supporter wall routes. */
internal class BottomBarContent(
    private val isPlayerActive: Boolean,
    private val activity: MainActivity,
    private val currentRoute: String?,
    private val navController: androidx.navigation.NavHostController,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The bar shows only when no player is active, the activity is not in picture-in-picture,
        // and the route is neither settings nor the supporter wall. A null route shows the bar.
        if (!isPlayerActive &&
            !activity.isInPipMode() &&
            currentRoute != Screen.Settings.route &&
            currentRoute != Screen.SupporterWall.route
        ) {
            com.telriro.anindo.ui.components.AnindoBottomBar(navController = navController)
        }
    }
}
