/*
 * Builds the app's root Compose UI: a modal drawer that wraps either the main screen or, when the
 * current route starts with "player/", the bare nav host, plus five dialogs driven by remembered
 * state holders. The click handlers for history items, episodes and anime first load PlaybackQueue
 * and then navigate to a player route, so the queue is set before the player screen is entered.
 * Drawer callbacks and a startup update check write into the same holders that decide which dialog
 * shows, and clearing a holder to null or false closes its dialog. Drawer gestures are off on the
 * player, settings and supporter-wall routes and in picture-in-picture.
 */
package com.telriro.anindo

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.anindo.core.extractor.AnindoLogger
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.player.PlaybackQueue
import com.telriro.anindo.core.provider.ProviderRegistry
import com.telriro.anindo.core.util.UpdateChecker
import com.telriro.anindo.core.util.UpdateInfo
import com.telriro.anindo.ui.components.InAppUpdateDialog
import com.telriro.anindo.ui.components.SupportDialog
import com.telriro.anindo.ui.navigation.AnindoNavHost
import com.telriro.anindo.ui.navigation.Screen

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The app's whole UI, run by MainActivity's setContent. */
@Composable
fun AppContent(mainActivity: MainActivity) = MainActivityContent(mainActivity)

/**
 * The app's UI: drawer, main screen or bare player route, and the dialogs. It keeps the activity
 * so it can report when the player route is active.
 */
@Suppress("AssignedValueIsNeverRead")
@Composable
internal fun MainActivityContent(activity: MainActivity) {
    // The launcher has to be registered during composition, before the effect below launches it.
    // Its result callback is empty, so the UI carries on the same way whether the user grants or
    // denies.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { }
    )

    LaunchedEffect(Unit) {
        // POST_NOTIFICATIONS is requested only on API 33 (TIRAMISU) and above; on older versions
        // the request is skipped. Because the effect is keyed on Unit, it runs once each time this
        // composable enters composition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    val navController = rememberNavController()
    // Collecting the back stack as state makes this composable recompose on every navigation,
    // which keeps the derived route and player flag below current.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentScreenRoute = navBackStackEntry?.destination?.route
    // The comparison is null-safe: with no back stack entry yet the route is null and the flag is
    // false rather than null. For example, "player/abc" gives true and "home" gives false.
    val isPlayerRouteActive = currentScreenRoute?.startsWith("player/") == true

    // Keyed on the flag, this effect reruns only when the player route is entered or left, not on
    // every recomposition.
    LaunchedEffect(isPlayerRouteActive) {
        updatePlayerState(activity, isPlayerRouteActive)
    }

    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(
        initialValue = DrawerValue.Closed
    )

    // Each holder below drives one dialog: a non-null or true value shows it, and that dialog's
    // dismiss paths reset it.
    val updateDialogDetailsState = remember { mutableStateOf<UpdateInfo?>(null) }
    val siteUpdateMessageState = remember { mutableStateOf<String?>(null) }
    // Nothing in this composable writes this holder, so the site-update button always opens its
    // initial value.
    val siteUpdateUrlState = remember { mutableStateOf("https://downloads.example") }
    val pendingResetErrorState = remember { mutableStateOf<String?>(null) }
    @Suppress("AssignedValueIsNeverRead")
    val supporterConfirmVisibleState = remember { mutableStateOf(false) }
    @Suppress("AssignedValueIsNeverRead")
    val supportDialogVisibleState = remember { mutableStateOf(false) }

    // Runs once per composition entry. A null result leaves the update dialog hidden, and the
    // drawer's onUpdateDetailsAvailable callback can fill the same holder later.
    LaunchedEffect(Unit) {
        updateDialogDetailsState.value = UpdateChecker.checkForUpdate()
    }

    // Builds the queue in two stages. A one-episode queue is set first so the player has something
    // to start with. An IO coroutine then fetches the series detail and replaces the queue with
    // the full episode list, positioned at the clicked episode. Navigation runs straight after the
    // launch and does not wait for the fetch.
    val handleHistoryItemClick: (EpisodeProgressEntity) -> Unit = { episode ->
        val providerName = ProviderRegistry.detectProviderName(episode.episodeUrl)
        PlaybackQueue.setQueue(
            animeId = episode.animeId,
            animeTitle = episode.cleanAnimeTitle,
            posterUrl = episode.normalizedPosterUrl,
            provider = providerName,
            episodeList = listOf(Episode(episode.episodeTitle, 0f, episode.episodeUrl)),
            startIndex = 0
        )
        coroutineScope.launch(Dispatchers.IO) {
            // If the detected provider name is not registered, the currently active provider
            // handles the detail request instead.
            val currentProvider = ProviderRegistry.getProviderByName(providerName) ?: ProviderRegistry.getActiveProvider()
            try {
                val detailResult = currentProvider.getAnimeDetail(episode.episodeUrl)
                // A failed Result gives null here, which leaves the one-episode queue in place;
                // thrown exceptions go to the catch below.
                val detail = detailResult.getOrNull()
                if (detail != null) {
                    // indexOfFirst returns -1 when the clicked URL is missing from the fetched
                    // list, and coerceAtLeast(0) maps that to the first episode. For example, a
                    // match at index 4 gives 4, and no match gives 0.
                    PlaybackQueue.setQueue(
                        animeId = episode.animeId,
                        animeTitle = episode.cleanAnimeTitle,
                        posterUrl = episode.normalizedPosterUrl,
                        provider = providerName,
                        episodeList = detail.episodes,
                        startIndex = detail.episodes.indexOfFirst { it.url == episode.episodeUrl }.coerceAtLeast(0)
                    )
                }
            } catch (e: Exception) {
                // The failure is only logged. The queue keeps its single-episode form, and
                // navigation has already taken place.
                AnindoLogger.e("Failed to fetch episodes for history item: ${e.message}")
            }
        }
        val episodeRoute = Screen.Player.createRoute(
            episodeUrl = episode.episodeUrl,
            episodeTitle = episode.episodeTitle,
            animeId = episode.animeId,
            cleanAnimeTitle = episode.cleanAnimeTitle,
            normalizedPosterUrl = episode.normalizedPosterUrl,
            animeUrl = episode.episodeUrl
        )
        navController.navigate(episodeRoute)
    }

    // Unlike history clicks, no detail fetch follows here. The queue stays at one episode with a
    // blank id and poster, and the episode title also serves as the anime title.
    val handleEpisodeClick: (String, String) -> Unit = { episodeUrl, episodeTitle ->
        val providerName = ProviderRegistry.detectProviderName(episodeUrl)
        PlaybackQueue.setQueue(
            animeId = "",
            animeTitle = episodeTitle,
            posterUrl = "",
            provider = providerName,
            episodeList = listOf(Episode(episodeTitle, 0f, episodeUrl)),
            startIndex = 0
        )
        val episodeRoute = Screen.Player.createRoute(
            episodeUrl = episodeUrl,
            episodeTitle = episodeTitle,
            animeUrl = episodeUrl
        )
        navController.navigate(episodeRoute)
    }

    // Opens the player for a whole series rather than one episode. The queue is empty with
    // startIndex -1, and the route carries a blank episode URL and title, a provider hint and the
    // anime page URL as context. The provider name is lowercased and falls back to "otakudesu"
    // when blank. The poster falls back to the raw posterUrl, and then to an empty string.
    val handleAnimeClick: (Anime) -> Unit = { anime ->
        val providerName = anime.provider.lowercase().ifBlank { "otakudesu" }
        PlaybackQueue.setQueue(
            animeId = anime.computedId,
            animeTitle = anime.cleanTitle,
            posterUrl = anime.normalizedPosterUrl.ifBlank { anime.posterUrl ?: "" },
            provider = providerName,
            episodeList = emptyList(),
            startIndex = -1
        )
        val playerRoute = Screen.Player.createRoute(
            episodeUrl = "",
            episodeTitle = "",
            animeId = anime.computedId,
            cleanAnimeTitle = anime.cleanTitle,
            normalizedPosterUrl = anime.normalizedPosterUrl.ifBlank { anime.posterUrl ?: "" },
            providerNameHint = providerName,
            contextUrl = anime.url
        )
        navController.navigate(playerRoute)
    }

    // Used for top-level destinations. It pops back to the graph's start destination while saving
    // the popped screens' state, keeps a second copy of the target off the top of the stack, and
    // restores the target's previously saved state. Switching sections therefore keeps each
    // section's own back stack.
    val handleRouteNavigate: (String) -> Unit = { route ->
        navController.navigate(route) {
            popUpTo(navController.graph.findStartDestination().id) {
                saveState = true
            }
            launchSingleTop = true
            restoreState = true
        }
    }

    // Swipe gestures are disabled on the player route, in picture-in-picture, and on the settings
    // and supporter-wall routes. On the main screen the drawer can still be opened through
    // onMenuClick and onOpenDrawer.
    @Suppress("AssignedValueIsNeverRead")
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            NavigationDrawerContent(
                currentRoute = currentScreenRoute,
                navController = navController,
                scope = coroutineScope,
                drawerState = drawerState,
                onUpdateDetailsAvailable = { updateDialogDetailsState.value = it },
                onMessageAvailable = { siteUpdateMessageState.value = it },
                onError = { pendingResetErrorState.value = it },
                onSupportAnindoClick = { supporterConfirmVisibleState.value = true },
                onSupportClick = { supportDialogVisibleState.value = true }
            )
        },
        gesturesEnabled = !isPlayerRouteActive && !activity.isInPipMode() &&
            currentScreenRoute != Screen.Settings.route &&
            currentScreenRoute != Screen.SupporterWall.route,
        content = {
            if (isPlayerRouteActive) {
                // On the player route the nav host is shown without MainScreen around it, so the
                // player gets the whole content area.
                AnindoNavHost(
                    navController = navController,
                    onAnimeClick = handleAnimeClick,
                    onEpisodeClick = handleEpisodeClick,
                    onHistoryItemClick = handleHistoryItemClick,
                    drawerState = drawerState,
                    supportDialogState = supportDialogVisibleState
                )
            } else {
                // MainScreen shares the same nav controller, click handlers and support-dialog
                // state. Its drawerGesturesEnabled flag is true only while the drawer is open.
                MainScreen(
                    currentRoute = currentScreenRoute,
                    onMenuClick = { coroutineScope.launch { drawerState.open() } },
                    onNavigate = handleRouteNavigate,
                    drawerGesturesEnabled = drawerState.isOpen,
                    onOpenDrawer = { coroutineScope.launch { drawerState.open() } },
                    onCloseDrawer = { coroutineScope.launch { drawerState.close() } },
                    drawerState = drawerState,
                    localNavController = navController,
                    onAnimeClick = handleAnimeClick,
                    onEpisodeClick = handleEpisodeClick,
                    onHistoryItemClick = handleHistoryItemClick,
                    onSupportClick = { supportDialogVisibleState.value = true },
                    supportDialogState = supportDialogVisibleState
                )
            }
        }
    )

    if (updateDialogDetailsState.value != null) {
        // The !! relies on the null check just above, since both read the same state during one
        // composition.
        InAppUpdateDialog(
            updateInfo = updateDialogDetailsState.value!!,
            onDismiss = { updateDialogDetailsState.value = null }
        )
    }

    if (siteUpdateMessageState.value != null) {
        // Appears when the drawer reports a site-update message. Confirm opens siteUpdateUrlState
        // in an external ACTION_VIEW activity and clears the message; dismissing or tapping
        // outside clears it too.
        AlertDialog(
            onDismissRequest = { siteUpdateMessageState.value = null },
            title = {
                Text(
                    text = "Pilihan Update Situs",
                    style = MaterialTheme.typography.titleLarge.copy(
                        fontWeight = FontWeight.Bold
                    )
                )
            },
            text = {
                Text(
                    text = siteUpdateMessageState.value!!,
                    style = MaterialTheme.typography.bodyMedium
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(siteUpdateUrlState.value))
                        context.startActivity(intent)
                        siteUpdateMessageState.value = null
                    }
                ) {
                    Text("Update")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { siteUpdateMessageState.value = null }
                ) {
                    Text("Nanti Saja")
                }
            }
        )
    }

    if (pendingResetErrorState.value != null) {
        // Shows the text passed up through the drawer's onError. Every close path sets the holder
        // back to null.
        AlertDialog(
            onDismissRequest = { pendingResetErrorState.value = null },
            confirmButton = {
                Button(
                    onClick = { pendingResetErrorState.value = null }
                ) {
                    Text("Tutup")
                }
            },
            title = {
                Text("Terjadi Kesalahan")
            },
            text = {
                Text(pendingResetErrorState.value!!)
            }
        )
    }

    if (supporterConfirmVisibleState.value) {
        // Asks for confirmation before leaving the app. Only the confirm button opens the external
        // donation page, and both buttons close the dialog.
        AlertDialog(
            onDismissRequest = { supporterConfirmVisibleState.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://trakteer.id/example-creator")
                        )
                        context.startActivity(intent)
                        supporterConfirmVisibleState.value = false
                    }
                ) {
                    Text("Lanjutkan Donasi")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { supporterConfirmVisibleState.value = false }
                ) {
                    Text("Batal")
                }
            },
            title = {
                Text("Dukung Anindo")
            },
            text = {
                Text("Anda akan diarahkan ke halaman donasi. Lanjutkan?")
            }
        )
    }

    if (supportDialogVisibleState.value) {
        // Reads the supporter repository's cached goal at composition time. Navigation to the
        // supporter wall uses launchSingleTop, so repeated taps do not stack copies of that
        // screen.
        SupportDialog(
            trakteerGoalData = AnindoApp.instance.supporterRepository.cachedGoal,
            onDismiss = { supportDialogVisibleState.value = false },
            onNavigateToSupporterWall = {
                navController.navigate(Screen.SupporterWall.route) {
                    launchSingleTop = true
                }
            }
        )
    }
}
