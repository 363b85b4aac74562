/*
 * Adapts the settings destination to SettingsScreen. It turns the held NavHostController into a
 * back action and a forward action to the supporter wall route.
 */
package com.telriro.anindo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telriro.anindo.ui.navigation.Screen
import com.telriro.anindo.ui.screens.settings.SettingsScreen

// State captured by the settings destination of the navigation graph.
internal class SettingsDestination(
    val navController: NavHostController,
)

@Composable
internal operator fun SettingsDestination.invoke(
    animatedScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    /**
     * Remembered per controller so the screen gets a stable lambda, and popBackStack removes the
     * top back stack entry.
     */
    val goBack: () -> Unit = remember(navController) {
        {
            navController.popBackStack()
        }
    }
    /**
     * launchSingleTop keeps repeated taps from stacking a second supporter wall entry when one is
     * already on top of the back stack.
     */
    val navigateToSupporter: () -> Unit = remember(navController) {
        {
            navController.navigate(Screen.SupporterWall.route) {
                launchSingleTop = true
            }
        }
    }
    SettingsScreen(
        onBack = goBack,
        onNavigateToSupporters = navigateToSupporter,
    )
}
