/*
 * Adapts the schedule destination to ScheduleScreen. The held anime navigation callback goes
 * straight through, and a drawer-opening lambda is built from the held scope and drawer state.
 */
package com.telriro.anindo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.ui.screens.schedule.ScheduleScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State captured by the schedule destination of the navigation graph.
internal class ScheduleDestination(
    val scope: CoroutineScope,
    val drawerState: DrawerState,
    val onAnimeNavigationAction: (Anime) -> Unit,
)

@Composable
internal operator fun ScheduleDestination.invoke(
    animatedScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    /**
     * Keyed on scope and drawerState so recomposition reuses one lambda. open is launched on the
     * scope because it suspends until the drawer animation ends.
     */
    val openDrawer: () -> Unit = remember(scope, drawerState) {
        {
            scope.launch {
                drawerState.open()
            }
        }
    }
    ScheduleScreen(
        onOpenDrawer = openDrawer,
        onAnimeClick = onAnimeNavigationAction,
    )
}
