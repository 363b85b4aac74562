/*
 * Lays out the app's non-player screen: a Scaffold whose bottom bar is BottomBarContent and whose
 * body is AnindoNavHost. Both are driven by the same localNavController, so the bar and the graph
 * agree on the current route. Click and navigation callbacks pass straight through to the nav
 * host. The drawer and support dialog state belong to the caller and are only forwarded.
 */
package com.telriro.anindo

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.ui.navigation.AnindoNavHost

/**
 * Everything but the player: the navigation graph with the bottom bar under it. While the drawer
 * is open, Back closes it.
 */
@Composable
fun MainScreen(
    currentRoute: String?,
    onMenuClick: () -> Unit,
    onNavigate: (String) -> Unit,
    drawerGesturesEnabled: Boolean,
    onOpenDrawer: () -> Unit,
    onCloseDrawer: () -> Unit,
    drawerState: DrawerState,
    localNavController: NavHostController,
    onAnimeClick: (Anime) -> Unit,
    onEpisodeClick: (String, String) -> Unit,
    onHistoryItemClick: (EpisodeProgressEntity) -> Unit,
    onSupportClick: () -> Unit,
    supportDialogState: MutableState<Boolean>,
) {
    // The cast throws ClassCastException under any other context, so this screen can only be
    // composed inside MainActivity.
    val activity = LocalContext.current as MainActivity
    // Enabled by the caller's drawerGesturesEnabled flag rather than by drawerState, so that flag
    // alone decides when Back is consumed here; while it is false, Back goes on to the nav host
    // and the activity.
    BackHandler(enabled = drawerGesturesEnabled, onBack = onCloseDrawer)
    // The bar is told the player is inactive because this screen never hosts it. The Scaffold's
    // content padding is handed to the nav host, so screens are laid out above the bottom bar
    // instead of under it.
    Scaffold(
        bottomBar = {
            BottomBarContent(
                isPlayerActive = false,
                activity = activity,
                currentRoute = currentRoute,
                navController = localNavController,
            )
        },
    ) { padding ->
        AnindoNavHost(
            navController = localNavController,
            onAnimeClick = onAnimeClick,
            onEpisodeClick = onEpisodeClick,
            onHistoryItemClick = onHistoryItemClick,
            drawerState = drawerState,
            supportDialogState = supportDialogState,
            modifier = Modifier.padding(padding),
            onOpenDrawer = onMenuClick,
            onNavigate = onNavigate,
            onSupportClick = onSupportClick,
        )
    }
}
