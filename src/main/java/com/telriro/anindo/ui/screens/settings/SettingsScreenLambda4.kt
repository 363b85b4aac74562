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
import kotlin.Pair

/**
 * Scaffold content of the settings screen: a scrolling list of all settings sections,
 * padded by the scaffold's inner padding.
 */
internal class SettingsScreenLambda4(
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

    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // fillMaxSize comes before padding, so the list takes the whole scaffold area and its
        // content is inset by innerPadding.
        val modifier = Modifier.fillMaxSize().padding(innerPadding)
        // No item has a key, so each row's identity and the saved scroll position follow its
        // index. Inserting, removing or reordering rows shifts every later index.
        LazyColumn(modifier) {
            // Items built from a shared lambda take nothing from this class. They sit between the
            // groups of setting rows, and their order here is the order on screen.
            item(content = ComposableSingletonsSettingsScreen.lambda3)
            item {
                // The State objects are passed unread, so the value is read inside each item. A
                // change then recomposes only the rows that read it, not the whole list.
                SettingsScreenItem1(defaultQuality, showQualityDialog)
            }
            item {
                SettingsScreenItem2(defaultResizeMode, showResizeDialog)
            }
            item {
                SettingsScreenItem3(defaultPlaybackSpeed, showSpeedDialog)
            }
            item {
                SettingsScreenItem4(seekIntervalSeconds, showSeekDialog)
            }
            item {
                // Toggle rows get the view model along with their State, so changes go through it
                // rather than through a local flag.
                SettingsScreenItem5(viewModel, isGestureControlsEnabled)
            }
            item {
                SettingsScreenItem6(viewModel, isKeepScreenAwake)
            }
            item {
                SettingsScreenItem7(viewModel, isAutoPauseScreenOff)
            }
            item {
                SettingsScreenItem8(viewModel, isAutoNextEpisode)
            }
            item {
                SettingsScreenItem9(viewModel, isAutoPipEnabled)
            }
            item {
                SettingsScreenItem10(viewModel, warnOnCellular)
            }
            item(content = ComposableSingletonsSettingsScreen.lambda4)
            item {
                SettingsScreenItem11(downloadLocation, showStorageDialog)
            }
            item {
                SettingsScreenItem12(viewModel, downloadWifiOnly)
            }
            item {
                SettingsScreenItem13(viewModel, notifyDownloadComplete)
            }
            item(content = ComposableSingletonsSettingsScreen.lambda5)
            item {
                SettingsScreenItem14(viewModel, notifyNewEpisodes)
            }
            item {
                SettingsScreenItem15(viewModel, notifyNewAnime)
            }
            item {
                SettingsScreenItem16(animeCheckIntervalHours, showIntervalDialog)
            }
            item {
                // The Context is passed to the rows that need one, here and in two later rows. The
                // other rows get only state, flags or launchers.
                SettingsScreenItem17(viewModel, context)
            }
            item(content = ComposableSingletonsSettingsScreen.lambda6)
            item {
                SettingsScreenItem18(providerOptions, defaultProvider, showProviderDialog)
            }
            item {
                SettingsScreenItem19(dohProvider, showDohDialog)
            }
            item {
                SettingsScreenItem20(isCheckingOta, viewModel)
            }
            item(content = ComposableSingletonsSettingsScreen.lambda7)
            item {
                SettingsScreenItem21(appTheme, showThemeDialog)
            }
            item {
                SettingsScreenItem22(viewModel, dynamicColor)
            }
            item {
                SettingsScreenItem23(gridColumns, showGridDialog)
            }
            item(content = ComposableSingletonsSettingsScreen.lambda8)
            item {
                // The export and import launchers go to their rows unlaunched. Each row decides
                // when to launch its picker.
                SettingsScreenItem24(exportLauncher)
            }
            item {
                SettingsScreenItem25(importLauncher)
            }
            item {
                SettingsScreenItem26(viewModel, context, cacheSize)
            }
            item {
                SettingsScreenItem27(showClearHistoryDialog)
            }
            item {
                SettingsScreenItem28(showResetDialog)
            }
            item(content = ComposableSingletonsSettingsScreen.lambda9)
            item {
                SettingsScreenItem29(showSupportDialog)
            }
            item {
                SettingsScreenItem30(onNavigateToSupporterWall)
            }
            item(content = ComposableSingletonsSettingsScreen.lambda10)
            item {
                SettingsScreenItem31(isCheckingUpdate, viewModel)
            }
            item {
                SettingsScreenItem32(context)
            }
            item(content = ComposableSingletonsSettingsScreen.lambda11)
        }
    }
}
