/*
 * Registers every Screen route in one NavHost and decides which of the caller's callbacks each
 * destination receives. Ongoing and Library forward the caller's handlers. Explore, Details and
 * Player build or pop routes through the controller themselves. Library, Schedule, Settings and
 * Supporter Wall go through destination values that are invoked with the composable's scope and
 * back stack entry. Route arguments are read back as strings, with any absent one read as empty.
 */
package com.telriro.anindo.ui.navigation

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.telriro.anindo.LibraryRouteContent
import com.telriro.anindo.ScheduleDestination
import com.telriro.anindo.SettingsDestination
import com.telriro.anindo.SupporterWallDestination
import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.invoke
import com.telriro.anindo.ui.screens.details.DetailsScreen
import com.telriro.anindo.ui.screens.explore.ExploreScreen
import com.telriro.anindo.ui.screens.ongoing.OngoingScreen
import com.telriro.anindo.ui.screens.player.PlayerScreen

/**
 * The navigation graph, the home feed as its start. Each screen registers its route here with the
 * callbacks it needs: opening an anime or an episode, resuming history, opening the drawer (by its
 * [drawerState] where the destination opens it itself), switching tabs and showing the support dialog.
 */
@Composable
fun AnindoNavHost(
    navController: NavHostController,
    onAnimeClick: (Anime) -> Unit,
    onEpisodeClick: (String, String) -> Unit,
    onHistoryItemClick: (EpisodeProgressEntity) -> Unit,
    drawerState: DrawerState,
    supportDialogState: MutableState<Boolean>,
    modifier: Modifier = Modifier,
    onOpenDrawer: () -> Unit = {},
    onNavigate: (String) -> Unit = { navController.navigate(it) },
    onSupportClick: () -> Unit = {},
) {
    // One coroutine scope for the whole host, handed to the Library and Schedule destinations.
    // Coroutines launched in it are cancelled when AnindoNavHost leaves the composition.
    val scope = rememberCoroutineScope()
    // The bottom bar pops back to this start destination, because it reads the start from the
    // graph rather than naming it.
    NavHost(navController = navController, startDestination = Screen.Ongoing.route, modifier = modifier) {
        composable(Screen.Ongoing.route) {
            // onBackClick is wired to onOpenDrawer, so the feed's back control opens the drawer
            // instead of navigating.
            OngoingScreen(
                onAnimeClick = onAnimeClick,
                onBackClick = onOpenDrawer,
                onEpisodeProgressClick = onHistoryItemClick,
            )
        }
        composable(Screen.Library.route) {
            // The result of LibraryRouteContent(...) is called with this composable scope and the
            // entry through the imported invoke. Schedule, Settings and Supporter Wall use the
            // same pattern.
            LibraryRouteContent(onAnimeClick, onEpisodeClick, onHistoryItemClick, navController, scope, drawerState, onNavigate, supportDialogState)(this, it)
        }
        composable(Screen.Schedule.route) { ScheduleDestination(scope, drawerState, onAnimeClick)(this, it) }
        composable(Screen.Explore.route) {
            // Explore ignores the caller's onAnimeClick and always pushes Details itself, using
            // the anime's url, computedId, cleanTitle, poster and provider.
            ExploreScreen(
                onAnimeClick = { navController.navigate(Screen.Details.createRoute(it.url, it.computedId, it.cleanTitle, it.normalizedPosterUrl, it.provider)) },
                onIconClick = onOpenDrawer,
            )
        }
        // arg turns a missing argument into an empty string. onPlayEpisode ignores its first and
        // last parameters and passes this entry's animeUrl and providerName on to the player. The
        // player's other optional arguments keep their empty defaults.
        composable(Screen.Details.route) { entry ->
            val arg = { name: String -> entry.arguments?.getString(name).orEmpty() }
            // The anime's id, title and poster ride in PlaybackQueue, set as the episode is played.
            DetailsScreen(
                arg("animeUrl"), arg("animeId"), arg("title"), arg("posterUrl"), arg("providerName"), onBackClick = { navController.popBackStack() },
                onPlayEpisode = { _, episodeTitle, episodeUrl, _ ->
                    navController.navigate(Screen.Player.createRoute(episodeUrl, episodeTitle, animeUrl = arg("animeUrl"), providerNameHint = arg("providerName")))
                },
                onSupportClick = onSupportClick,
            )
        }
        composable(Screen.Settings.route) { SettingsDestination(navController)(this, it) }
        composable(Screen.Player.route) { entry ->
            val arg = { name: String -> entry.arguments?.getString(name).orEmpty() }
            // All eight Player arguments are passed by position. A route built with createRoute's
            // defaults, such as the one from Details, delivers an empty animeId, cleanAnimeTitle,
            // normalizedPosterUrl and contextUrl.
            PlayerScreen(
                arg("episodeUrl"), arg("episodeTitle"), arg("animeId"), arg("cleanAnimeTitle"), arg("normalizedPosterUrl"),
                arg("animeUrl"), arg("providerNameHint"), arg("contextUrl"), onBackClick = { navController.popBackStack() }
            )
        }
        composable(Screen.SupporterWall.route) { SupporterWallDestination(navController)(this, it) }
    }
}
