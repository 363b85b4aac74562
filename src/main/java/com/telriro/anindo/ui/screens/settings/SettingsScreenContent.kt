/*
 * Lays out every row of the settings screen in one lazy list. SettingsScreen collects each setting
 * into a State, remembers the dialog flags and document launchers, and hands all of them to this
 * class. invoke passes them on to the row composables without reading them. Rows either show a
 * State and raise a MutableState flag, which SettingsScreen turns into a dialog, or call a
 * SettingsViewModel setter directly for toggles. Only the tracker rows depend on the app flavor.
 */
package com.telriro.anindo.ui.screens.settings

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.telriro.anindo.core.branding.AppBranding
import com.telriro.anindo.core.tracking.SyncManager

/**
 * Scaffold content of the settings screen: a scrolling list of all settings sections,
 * padded by the scaffold's inner padding.
 */
internal class SettingsScreenContent(
    private val defaultQuality: State<String>,
    private val defaultResizeMode: State<Int>,
    private val defaultPlaybackSpeed: State<Float>,
    private val seekIntervalSeconds: State<Int>,
    private val isGestureControlsEnabled: State<Boolean>,
    private val viewModel: SettingsViewModel,
    private val isKeepScreenAwake: State<Boolean>,
    private val isAutoPauseScreenOff: State<Boolean>,
    private val isAutoNextEpisode: State<Boolean>,
    private val isAutoPipEnabled: State<Boolean>,
    private val warnOnCellular: State<Boolean>,
    private val downloadLocation: State<String>,
    private val downloadWifiOnly: State<Boolean>,
    private val notifyDownloadComplete: State<Boolean>,
    private val notifyNewEpisodes: State<Boolean>,
    private val notifyNewAnime: State<Boolean>,
    private val animeCheckIntervalHours: State<Int>,
    private val context: Context,
    private val providerOptions: List<Pair<String, String>>,
    private val defaultProvider: State<String>,
    private val dohProvider: State<String>,
    private val isCheckingOta: State<Boolean>,
    private val appTheme: State<String>,
    private val dynamicColor: State<Boolean>,
    private val gridColumns: State<Int>,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val cacheSize: State<String>,
    private val onNavigateToSupporterWall: () -> Unit,
    private val isCheckingUpdate: State<Boolean>,
    private val showQualityDialog: MutableState<Boolean>,
    private val showResizeDialog: MutableState<Boolean>,
    private val showSpeedDialog: MutableState<Boolean>,
    private val showSeekDialog: MutableState<Boolean>,
    private val showStorageDialog: MutableState<Boolean>,
    private val showIntervalDialog: MutableState<Boolean>,
    private val showProviderDialog: MutableState<Boolean>,
    private val showDohDialog: MutableState<Boolean>,
    private val showThemeDialog: MutableState<Boolean>,
    private val showGridDialog: MutableState<Boolean>,
    private val showClearHistoryDialog: MutableState<Boolean>,
    private val showResetDialog: MutableState<Boolean>,
    private val showSupportDialog: MutableState<Boolean>,
) {

    // This is called right after construction with the Scaffold's padding. SettingsScreen builds a
    // new instance each time its Scaffold content recomposes, so the fields only carry the State
    // holders, flags and launchers through to the rows.
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // fillMaxSize comes before padding, so the list takes the whole scaffold area and its
        // content is inset by innerPadding.
        val modifier = Modifier.fillMaxSize().padding(innerPadding)
        // No item has a key, so each row's identity and the saved scroll position follow its
        // index. Inserting, removing or reordering rows shifts every later index.
        LazyColumn(modifier) {
            // Section headers take nothing from this class. They sit between the groups of setting
            // rows, and their order here is the order on screen.
            item { SettingsSectionHeader("Pemutar Video") }
            item {
                // The State objects are passed unread, so the value is read inside each item. A
                // change then recomposes only the rows that read it, not the whole list.
                QualityItem(defaultQuality, showQualityDialog)
            }
            // Choice rows like this one take a State to display and the flag for their dialog. The
            // dialog and the write both happen in SettingsScreen.
            item {
                ResizeModeItem(defaultResizeMode, showResizeDialog)
            }
            item {
                PlaybackSpeedItem(defaultPlaybackSpeed, showSpeedDialog)
            }
            item {
                SettingsSeekIntervalItem(seekIntervalSeconds, showSeekDialog)
            }
            item {
                // Toggle rows get the view model along with their State, so changes go through it
                // rather than through a local flag.
                SettingsGestureItem(viewModel, isGestureControlsEnabled)
            }
            item {
                SettingsKeepAwakeItem(viewModel, isKeepScreenAwake)
            }
            item {
                SettingsAutoPauseItem(viewModel, isAutoPauseScreenOff)
            }
            item {
                SettingsAutoNextItem(viewModel, isAutoNextEpisode)
            }
            item {
                SettingsAutoPipItem(viewModel, isAutoPipEnabled)
            }
            item {
                CellularWarningItem(viewModel, warnOnCellular)
            }
            item { SettingsSectionHeader("Unduhan") }
            // The download location row only opens the text-field dialog in SettingsScreen; the
            // typed value is trimmed and saved there.
            item {
                DownloadLocationItem(downloadLocation, showStorageDialog)
            }
            item {
                WifiOnlyItem(viewModel, downloadWifiOnly)
            }
            item {
                // Some rows are classes. The object is built with its inputs, and with makes it
                // the receiver, so its Content runs inside this item.
                with(NotifyDownloadCompleteItem(viewModel, notifyDownloadComplete)) { Content() }
            }
            item { SettingsSectionHeader("Notifikasi") }
            item {
                with(NotifyNewEpisodesItem(viewModel, notifyNewEpisodes)) { Content() }
            }
            item {
                with(NotifyNewAnimeItem(viewModel, notifyNewAnime)) { Content() }
            }
            // The interval row opens its choice dialog. A pick there goes through
            // setAnimeCheckIntervalHours, which also reschedules the release check.
            item {
                with(IntervalItem(animeCheckIntervalHours, showIntervalDialog)) { Content() }
            }
            item {
                // The Context is passed to the rows that need one, here and in two later rows. The
                // other rows get only state, flags or launchers.
                with(TestNotificationItem(viewModel, context)) { Content() }
            }
            item { SettingsSectionHeader("Server & Jaringan") }
            item {
                // providerOptions are (name, displayName) pairs. The row gets them together with
                // the stored name and its dialog flag.
                with(ProviderItem(providerOptions, defaultProvider, showProviderDialog)) { Content() }
            }
            item {
                with(DohItem(dohProvider, showDohDialog)) { Content() }
            }
            item {
                // isCheckingOta is true from the moment checkOtaRules starts until
                // syncRoutingServers returns. The row gets it together with the view model that
                // raises and lowers it.
                RouteSyncItem(isCheckingOta, viewModel)
            }
            // AniList and MyAnimeList track anime only, so the other flavors have no such rows.
            if (AppBranding.supportsAnimeTracking) {
                // With tracking, this header is item 24 and the Tampilan header is item 27.
                // Without tracking, Tampilan moves to 24 and the list shrinks from 44 to 41 items.
                item { SettingsSectionHeader("Sinkronisasi Pelacak") }
                item {
                    // One TrackerSyncItem serves both services. Each row gets the service's name,
                    // a web page URL, the view model's stored username flow and SyncManager's
                    // verify-and-save function as a reference.
                    TrackerSyncItem(context, "AniList", "https://anilist.co/settings/developer", viewModel.anilistUsername, SyncManager::verifyAndSaveAniListToken)
                }
                item {
                    TrackerSyncItem(context, "MyAnimeList", "https://myanimelist.net/apiconfig", viewModel.malUsername, SyncManager::verifyAndSaveMalToken)
                }
            }
            item { SettingsSectionHeader("Tampilan") }
            item {
                ThemeItem(appTheme, showThemeDialog)
            }
            item {
                DynamicColorItem(viewModel, dynamicColor)
            }
            item {
                GridColumnsItem(gridColumns, showGridDialog)
            }
            item { SettingsSectionHeader("Data & Penyimpanan") }
            item {
                // The export and import launchers go to their rows unlaunched. Each row decides
                // when to launch its picker.
                ExportItem(exportLauncher)
            }
            item {
                ImportItem(importLauncher)
            }
            item {
                // Cache clearing needs the Context for Coil's image loader and the player cache.
                // cacheSize is the view model's flow, which is refreshed after clearing finishes.
                ClearCacheItem(viewModel, context, cacheSize)
            }
            item {
                // Clearing history and resetting only raise flags here. SettingsScreen asks for
                // confirmation before calling the view model.
                ClearHistoryItem(showClearHistoryDialog)
            }
            item {
                ResetSettingsItem(showResetDialog)
            }
            item { SettingsSectionHeader("Dukungan") }
            item {
                // The support row raises its flag. The supporter wall row calls the navigation
                // callback passed down from SettingsScreen.
                SupportItem(showSupportDialog)
            }
            item {
                SupporterWallItem(onNavigateToSupporterWall)
            }
            item { SettingsSectionHeader("Tentang Aplikasi") }
            item {
                // checkForAppUpdates raises isCheckingUpdate before it starts and lowers it once
                // the result is posted, so the row can reflect a running check.
                CheckUpdateItem(isCheckingUpdate, viewModel)
            }
            item {
                SettingsPortalItem(context)
            }
            item { SettingsFooter() }
        }
    }
}
