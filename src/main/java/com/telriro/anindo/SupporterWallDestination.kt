/*
 * Adapts the supporter wall destination to SupporterWallScreen, giving it only a back action built
 * from the held NavHostController.
 */
package com.telriro.anindo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telriro.anindo.ui.screens.supporter.SupporterWallScreen

// State captured by the supporter wall destination of the navigation graph.
internal class SupporterWallDestination(
    val navController: NavHostController,
)

@Composable
internal operator fun SupporterWallDestination.invoke(
    animatedScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    /**
     * Remembered per controller so recomposition passes the same lambda, which pops the top back
     * stack entry.
     */
    val goBack: () -> Unit = remember(navController) {
        {
            navController.popBackStack()
        }
    }
    SupporterWallScreen(
        onBack = goBack,
    )
}
