/*
 * Adapts the library destination to LibraryScreen. The invoke extension takes the animation scope
 * and back stack entry from the navigation graph and fixes the tab to HISTORY. It then wraps the
 * held callbacks, coroutine scope and drawer state into the lambdas the screen expects. The anime,
 * episode and history callbacks pass through unchanged.
 */
package com.telriro.anindo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.ui.navigation.Screen
import com.telriro.anindo.ui.screens.library.LibraryScreen
import com.telriro.anindo.ui.screens.library.LibraryTab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State captured by the history tab destination of the navigation graph.
internal class LibraryDestination(
    val onAnimeNavigationAction: (Anime) -> Unit,
    val onPlayEpisodeAction: (String, String) -> Unit,
    val onHistoryItemClick: (EpisodeProgressEntity) -> Unit,
    val scope: CoroutineScope,
    val drawerState: DrawerState,
    val navigateToTab: (String) -> Unit,
)

@Composable
internal operator fun LibraryDestination.invoke(
    animatedScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    val tab = LibraryTab.HISTORY
    /**
     * Keyed on scope and drawerState, so each recomposition passes the same lambda instance, which
     * is rebuilt only when a key changes. DrawerState.open suspends, so it is launched on the held
     * scope.
     */
    val openDrawer: () -> Unit = remember(scope, drawerState) {
        {
            scope.launch {
                drawerState.open()
            }
        }
    }
    /**
     * Binds the ongoing route so the screen gets a no-argument callback, while navigateToTab
     * decides how the switch happens.
     */
    val navigateToOngoing: () -> Unit = remember(navigateToTab) {
        {
            navigateToTab(Screen.Ongoing.route)
        }
    }
    LibraryScreen(
        tab = tab,
        onAnimeClick = onAnimeNavigationAction,
        onEpisodeClick = onPlayEpisodeAction,
        onHistoryClick = onHistoryItemClick,
        openDrawer = openDrawer,
        openOngoing = navigateToOngoing,
    )
}
