/*
 * Builds the settings screen and every dialog its rows open. Dialog visibility lives here as one
 * remembered flag per dialog; the flags go to SettingsScreenContent, whose rows raise them, and
 * the dialogs below lower them again. Settings are read as Compose state collected from the view
 * model's flows and written through its setters. Backups run through the system document pickers
 * into BackupManager, with a toast for the outcome. Update and route-sync reports come back from
 * the view model as messages shown in dialogs.
 */
package com.telriro.anindo.ui.screens.settings

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telriro.anindo.AnindoApp
import com.telriro.anindo.core.data.backup.BackupManager
import com.telriro.anindo.core.provider.ProviderRegistry
import com.telriro.anindo.core.util.UpdateInfo
import com.telriro.anindo.ui.components.InAppUpdateDialog
import com.telriro.anindo.ui.components.SupportDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The settings screen: a top bar with the way back, SettingsScreenContent's list of rows as its
 * body, and the dialogs the rows open. Backups go through the document picker to BackupManager.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit, onNavigateToSupporters: () -> Unit, viewModel: SettingsViewModel = viewModel()) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // There is one flag per dialog, kept with remember. A row sets its flag to true, and the
    // dialog sets it back to false on a choice, save, cancel or dismissal.
    val showQualityDialog = remember { mutableStateOf(false) }
    val showResizeDialog = remember { mutableStateOf(false) }
    val showSpeedDialog = remember { mutableStateOf(false) }
    val showSeekDialog = remember { mutableStateOf(false) }
    val showStorageDialog = remember { mutableStateOf(false) }
    val showIntervalDialog = remember { mutableStateOf(false) }
    val showProviderDialog = remember { mutableStateOf(false) }
    val showDohDialog = remember { mutableStateOf(false) }
    val showThemeDialog = remember { mutableStateOf(false) }
    val showGridDialog = remember { mutableStateOf(false) }
    val showClearHistoryDialog = remember { mutableStateOf(false) }
    val showResetDialog = remember { mutableStateOf(false) }
    val showSupportDialog = remember { mutableStateOf(false) }
    // This is the release picked for installing. Null keeps InAppUpdateDialog closed and a
    // non-null value opens it, independent of the update message dialog.
    val installUpdate = remember { mutableStateOf<UpdateInfo?>(null) }

    // The backup reports come back on the main thread, where toasts are shown.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) scope.launch(Dispatchers.Main) {
            // This runs only for a non-null uri; a null one means the picker was closed without a
            // file. fold turns the Result into the toast text and adds the exception's message on
            // failure.
            val message = BackupManager.exportToFile(context, uri)
                .fold({ "Data berhasil dicadangkan" }, { "Gagal mencadangkan data: ${it.message}" })
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }
    // OpenDocument takes an array of MIME types when launched and returns the chosen document's
    // uri, or null when the picker is cancelled.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch(Dispatchers.Main) {
            // On success the text counts what was restored. For example, 3 bookmarks, 10 history
            // entries and preferences give "Dipulihkan: 3 bookmark, 10 riwayat, dan pengaturan";
            // without preferences the last part is left off.
            val message = BackupManager.restoreFromFile(context, uri).fold({
                // Restored settings may change the release check, so it is scheduled anew.
                viewModel.rescheduleUpdateCheck()
                "Dipulihkan: ${it.bookmarksRestored} bookmark, ${it.historyRestored} riwayat" + if (it.preferencesRestored) ", dan pengaturan" else ""
            }, { "Gagal memulihkan data: ${it.message}" })
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }

    // collectAsState without an initial value works only on StateFlow, so each row starts from the
    // flow's current value. A later write through the view model recomposes whatever reads that
    // value.
    val defaultQuality = viewModel.defaultQuality.collectAsState()
    val defaultResizeMode = viewModel.defaultResizeMode.collectAsState()
    val defaultPlaybackSpeed = viewModel.defaultPlaybackSpeed.collectAsState()
    val seekIntervalSeconds = viewModel.seekIntervalSeconds.collectAsState()
    val downloadLocation = viewModel.downloadLocation.collectAsState()
    val animeCheckIntervalHours = viewModel.animeCheckIntervalHours.collectAsState()
    val defaultProvider = viewModel.defaultProvider.collectAsState()
    val dohProvider = viewModel.dohProvider.collectAsState()
    val appTheme = viewModel.appTheme.collectAsState()
    val gridColumns = viewModel.gridColumns.collectAsState()
    // The list is built once for this screen's composition. Each provider's name is the stored
    // value and its displayName is the label, and the list feeds both the provider row and its
    // choice dialog.
    val providerOptions = remember { ProviderRegistry.all().map { it.name to it.displayName } }

    // SettingsScreenContent is built and then invoked at once with the scaffold's padding. Its
    // arguments are positional and many share a type (State<Boolean> or MutableState<Boolean>), so
    // two swapped arguments still compile but wire a row to the wrong setting. Keep them in the
    // constructor's order.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Pengaturan") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali") }
                },
            )
        },
    ) { innerPadding ->
        SettingsScreenContent(
            defaultQuality, defaultResizeMode, defaultPlaybackSpeed, seekIntervalSeconds,
            viewModel.isGestureControlsEnabled.collectAsState(), viewModel,
            viewModel.isKeepScreenAwake.collectAsState(), viewModel.isAutoPauseScreenOff.collectAsState(),
            viewModel.isAutoNextEpisode.collectAsState(), viewModel.isAutoPipEnabled.collectAsState(),
            viewModel.warnOnCellular.collectAsState(), downloadLocation, viewModel.downloadWifiOnly.collectAsState(),
            viewModel.notifyDownloadComplete.collectAsState(), viewModel.notifyNewEpisodes.collectAsState(),
            viewModel.notifyNewAnime.collectAsState(), animeCheckIntervalHours, context, providerOptions, defaultProvider,
            dohProvider, viewModel.isCheckingOta.collectAsState(), appTheme, viewModel.dynamicColor.collectAsState(), gridColumns,
            exportLauncher, importLauncher, viewModel.cacheSize.collectAsState(), onNavigateToSupporters,
            viewModel.isCheckingUpdate.collectAsState(),
            showQualityDialog, showResizeDialog, showSpeedDialog, showSeekDialog, showStorageDialog, showIntervalDialog,
            showProviderDialog, showDohDialog, showThemeDialog, showGridDialog, showClearHistoryDialog, showResetDialog,
            showSupportDialog,
        )(innerPadding)
    }

    // Each choice dialog shows while its row's flag is up; picking stores the value through the view model.
    @Composable
    fun <T> Choice(shown: MutableState<Boolean>, title: String, options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
        // The dialog's onDismiss lowers the flag, so both a pick and the close button end with the
        // dialog gone.
        if (shown.value) SettingsChoiceDialog(title, options, selected, onSelect) { shown.value = false }
    }
    // Options pair the stored value with its label, and only "Auto" gets a translated label. For
    // example, "720p" is stored and shown as it is.
    Choice(showQualityDialog, "Kualitas Video Bawaan", listOf("Auto", "1080p", "720p", "480p", "360p").map { it to if (it == "Auto") "Otomatis" else it },
        defaultQuality.value, viewModel::setDefaultQuality)
    Choice(showResizeDialog, "Rasio Aspek Bawaan", listOf(0 to "Fit (Proporsional)", 1 to "Zoom (Penuh Layar)", 2 to "Stretch (Rentangkan)"),
        defaultResizeMode.value, viewModel::setDefaultResizeMode)
    // Labels use Float's text form, so 1f shows as "1.0x" and 0.75f as "0.75x".
    Choice(showSpeedDialog, "Kecepatan Putar Bawaan", listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f).map { it to "${it}x" },
        defaultPlaybackSpeed.value, viewModel::setDefaultPlaybackSpeed)
    Choice(showSeekDialog, "Durasi Lompat", listOf(5, 10, 15, 20, 30).map { it to "$it Detik" }, seekIntervalSeconds.value, viewModel::setSeekInterval)
    // The interval is stored in hours, so 6 is shown as "Setiap 6 Jam". setAnimeCheckIntervalHours
    // also reschedules the release check.
    Choice(showIntervalDialog, "Interval Pengecekan Rilis", listOf(1, 3, 6, 12, 24).map { it to "Setiap $it Jam" },
        animeCheckIntervalHours.value, viewModel::setAnimeCheckIntervalHours)
    Choice(showProviderDialog, "Server Pencarian Utama", providerOptions, defaultProvider.value, viewModel::setDefaultProvider)
    // The stored keys are "google", "cloudflare" and "system"; only the labels carry the resolver
    // addresses.
    Choice(showDohDialog, "DNS-over-HTTPS", listOf("google" to "Google (8.8.8.8)", "cloudflare" to "Cloudflare (1.1.1.1)", "system" to "DNS Sistem (Tanpa DoH)"),
        dohProvider.value, viewModel::setDohProvider)
    Choice(showThemeDialog, "Tema Aplikasi", listOf("system" to "Mengikuti Sistem", "light" to "Terang", "dark" to "Gelap", "amoled" to "AMOLED Hitam Murni"),
        appTheme.value, viewModel::setAppTheme)
    Choice(showGridDialog, "Kerapatan Grid Poster", listOf(0 to "Adaptif", 2 to "2 Kolom", 3 to "3 Kolom", 4 to "4 Kolom"), gridColumns.value, viewModel::setGridColumns)

    if (showStorageDialog.value) {
        // The remember sits inside the if, so it leaves the composition when the dialog closes.
        // Each opening starts from the location stored at that moment, and Batal or a dismissal
        // drops an unsaved edit.
        val folder = remember { mutableStateOf(downloadLocation.value) }
        // Simpan stays disabled while the text is blank, so "   " can't be saved. Saving trims the
        // text, so "  Anime  " becomes "Anime".
        AlertDialog(
            onDismissRequest = { showStorageDialog.value = false },
            title = { Text("Lokasi Penyimpanan Unduhan") },
            text = { OutlinedTextField(folder.value, { folder.value = it }, label = { Text("Nama folder atau path lengkap") }, singleLine = true) },
            confirmButton = {
                TextButton(enabled = folder.value.isNotBlank(), onClick = {
                    viewModel.setDownloadLocation(folder.value.trim())
                    showStorageDialog.value = false
                }) { Text("Simpan") }
            },
            dismissButton = { TextButton(onClick = { showStorageDialog.value = false }) { Text("Batal") } },
        )
    }

    // Clearing history is confirmed here first. The buttons come from ClearHistoryConfirmButton
    // and ClearHistoryDismissButton, each built with the dialog flag and invoked at once.
    if (showClearHistoryDialog.value) {
        AlertDialog(
            onDismissRequest = { showClearHistoryDialog.value = false },
            title = { Text("Hapus Seluruh Riwayat?") },
            text = { Text("Seluruh progres tontonan akan dihapus dan tidak dapat dikembalikan.") },
            confirmButton = { ClearHistoryConfirmButton(viewModel, showClearHistoryDialog)() },
            dismissButton = { ClearHistoryDismissButton(showClearHistoryDialog)() },
        )
    }

    // The reset confirmation is built the same way as the history one, with the view model and the
    // reset flag handed to its button classes.
    if (showResetDialog.value) {
        AlertDialog(
            onDismissRequest = { showResetDialog.value = false },
            title = { Text("Reset Pengaturan?") },
            text = { Text("Seluruh pengaturan kembali ke bawaan. Bookmark dan riwayat tidak terhapus.") },
            confirmButton = { ResetConfirmButton(viewModel, showResetDialog)() },
            dismissButton = { ResetDismissButton(showResetDialog)() },
        )
    }

    // The support dialog reads the supporter repository's cached goal. Going to the supporter wall
    // closes the dialog before navigating.
    if (showSupportDialog.value) {
        SupportDialog(
            trakteerGoalData = AnindoApp.instance.supporterRepository.cachedGoal,
            onDismiss = { showSupportDialog.value = false },
            onNavigateToSupporterWall = { showSupportDialog.value = false; onNavigateToSupporters() },
        )
    }

    // otaMessage is Compose state rather than a flow, so it is read directly. Any non-null report
    // shows this dialog, and both OK and a dismissal clear it back to null.
    viewModel.otaMessage.value?.let { message ->
        AlertDialog(
            onDismissRequest = { viewModel.otaMessage.value = null },
            title = { Text("Sinkronisasi Rute Server") },
            text = { Text(message) },
            confirmButton = { TextButton(onClick = { viewModel.otaMessage.value = null }) { Text("OK") } },
        )
    }

    // A newer release's message offers "Unduh", which opens the update dialog that downloads and installs it.
    viewModel.updateMessage.collectAsState().value?.let { message ->
        AlertDialog(
            onDismissRequest = viewModel::dismissUpdateMessage,
            title = { Text("Pembaruan Aplikasi") },
            text = { Text(message) },
            confirmButton = {
                TextButton(onClick = {
                    installUpdate.value = viewModel.updateInfo
                    viewModel.dismissUpdateMessage()
                }) { with(UpdateDialogButtonLabel(message)) { invoke() } }
            },
        )
    }
    // installUpdate is set from viewModel.updateInfo when the message's button is pressed. After
    // an up-to-date result that value is null, so the press only closes the message and this
    // dialog stays shut.
    installUpdate.value?.let { InAppUpdateDialog(updateInfo = it, onDismiss = { installUpdate.value = null }) }
}
