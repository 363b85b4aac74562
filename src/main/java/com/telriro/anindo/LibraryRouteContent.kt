/*
 * Bundles the library route's callbacks and navigation objects into one object whose invoke
 * renders LibraryScreen fixed on the bookmarks tab. The stored values are turned into remembered
 * lambdas inside invoke, so they are built once per composition and rebuilt only when their keys
 * change.
 */
package com.telriro.anindo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.ui.navigation.Screen
import com.telriro.anindo.ui.screens.library.LibraryScreen
import com.telriro.anindo.ui.screens.library.LibraryTab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content of the library route, opened on the bookmarks tab.
 */
@Suppress(
    "UnusedPrivateMember",
    "LongParameterList",
    "MaxLineLength",
    "NestedBlockDepth",
    "TooManyFunctions",
)
/**
 * Takes the screen callbacks, navigation controller, coroutine scope and drawer state at
 * construction, so the route only has to call the instance.
 */
internal class LibraryRouteContent(
    private val onAnimeNavigationAction: (Anime) -> Unit,
    private val onPlayEpisodeAction: (animeId: String, episodeId: String) -> Unit,
    private val onHistoryItemClick: (EpisodeProgressEntity) -> Unit,
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val navigateToTab: (String) -> Unit,
    private val showSupportDialog: MutableState<Boolean>,
) {
    /**
     * As an operator fun, an instance is invoked like a composable taking an AnimatedContentScope
     * and a NavBackStackEntry.
     */
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Each lambda is remembered. The support lambda has no keys and keeps writing the
        // showSupportDialog holder given at construction. Opening the drawer launches
        // drawerState.open() on scope because that call suspends. Ongoing is reached through
        // navigateToTab rather than through navController.
        LibraryScreen(
            tab = LibraryTab.BOOKMARKS,
            onAnimeClick = onAnimeNavigationAction,
            onEpisodeClick = onPlayEpisodeAction,
            onHistoryClick = onHistoryItemClick,
            showSupport =
                remember {
                    { showSupportDialog.value = true }
                },
            openSupporterWall =
                remember(navController) {
                    { navController.navigate(Screen.SupporterWall.route) }
                },
            openDrawer =
                remember(scope, drawerState) {
                    { scope.launch { drawerState.open() } }
                },
            openOngoing =
                remember(navigateToTab) {
                    { navigateToTab(Screen.Ongoing.route) }
                },
        )
    }
}
