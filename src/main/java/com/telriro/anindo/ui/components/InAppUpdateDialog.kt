/*
 * Shows an available release and drives its download and install through the shared
 * AppUpdateManager. The dialog only reflects AppUpdateManager.state. The confirm button starts a
 * download in the dialog's coroutine scope, progress and errors are drawn from the states that
 * follow, and reaching ReadyToInstall hands the file to the installer from an effect. Every way
 * out calls AppUpdateManager.reset before onDismiss.
 */
package com.telriro.anindo.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.telriro.anindo.core.util.AppUpdateManager
import com.telriro.anindo.core.util.UpdateDownloadState
import com.telriro.anindo.core.util.UpdateInfo
import kotlinx.coroutines.launch

/**
 * A new release: its tag, title and notes. "Unduh & Pasang" downloads it with progress and hands
 * the file to the installer once complete; "Halaman Rilis" opens the release page instead.
 */
@Composable
fun InAppUpdateDialog(updateInfo: UpdateInfo, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The state lives in AppUpdateManager, not in the dialog, so a download already running shows
    // its progress as soon as the dialog is composed.
    val downloadState by AppUpdateManager.state.collectAsState()
    // Back presses, outside taps and the release-page button all close through this lambda, so
    // reset always runs before the caller is told.
    val dismiss = { AppUpdateManager.reset(); onDismiss() }

    // Keyed on and reading the same value, so an effect started for an earlier state installs nothing.
    val readyToInstall = downloadState as? UpdateDownloadState.ReadyToInstall
    // The effect restarts whenever readyToInstall changes, including back to null. So the
    // installer is opened once per ReadyToInstall value, not on every recomposition.
    LaunchedEffect(readyToInstall) {
        readyToInstall?.let { AppUpdateManager.install(context, it.apkFile) }
    }

    // The confirm button is disabled only while Downloading. After an Error it reads "Coba Lagi"
    // and calls download again with the same URL, and in any other state it starts a download.
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text("Pembaruan Tersedia (${updateInfo.latestTag})") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(updateInfo.releaseTitle, style = MaterialTheme.typography.titleSmall)
                // Notes that are empty or only whitespace are skipped, so no blank text line takes
                // space.
                if (updateInfo.releaseNotes.isNotBlank()) Text(updateInfo.releaseNotes, style = MaterialTheme.typography.bodySmall)
                // The when covers all four states. Idle adds nothing, so before any download only
                // the title and notes show.
                when (val state = downloadState) {
                    is UpdateDownloadState.Downloading -> {
                        // progressFraction is read in a lambda, and the indicator treats it as a
                        // fraction where 1 fills the bar.
                        LinearProgressIndicator(progress = { state.progressFraction }, modifier = Modifier.fillMaxWidth())
                        Text("Mengunduh ${state.percent}% (${state.downloadedFormatted} / ${state.totalFormatted})", style = MaterialTheme.typography.labelSmall)
                    }
                    is UpdateDownloadState.ReadyToInstall -> Text("Unduhan selesai, membuka pemasang...", style = MaterialTheme.typography.labelSmall)
                    is UpdateDownloadState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
                    UpdateDownloadState.Idle -> Unit
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { scope.launch { AppUpdateManager.download(context, updateInfo.downloadUrl) } },
                enabled = downloadState !is UpdateDownloadState.Downloading,
            ) { Text(if (downloadState is UpdateDownloadState.Error) "Coba Lagi" else "Unduh & Pasang") }
        },
        dismissButton = {
            TextButton(onClick = {
                try {
                    // The release page opens whatever the download state, and the dialog is
                    // dismissed afterwards even when no app can open the link.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateInfo.releasePageUrl)))
                } catch (_: Exception) {
                    // No app can open the page
                }
                dismiss()
            }) { Text("Halaman Rilis") }
        },
    )
}
