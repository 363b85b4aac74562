/*
 * Renders one stored download as a card and routes its buttons to the view model or the player.
 * DownloadItem binds the entity's fields to callbacks: play passes the local file path and episode
 * title, delete passes the id and path, and cancel passes only the id. DownloadItemCard works out
 * a running flag and an Indonesian status label from the status string. It uses them to show or
 * hide the progress bar and the play and cancel buttons.
 */
package com.telriro.anindo.ui.screens.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.telriro.anindo.core.data.local.entity.DownloadEntity

/** One download row: play its file, cancel it while it runs, or delete it with its file. */
@Composable
internal fun DownloadItem(
    download: DownloadEntity,
    onPlayEpisode: (String, String) -> Unit,
    viewModel: LibraryViewModel,
) {
    DownloadItemCard(
        entity = download,
        onPlay = {
            if (download.localFilePath.isNotBlank()) {
                onPlayEpisode(download.localFilePath, download.episodeTitle)
            }
        },
        onDelete = { viewModel.deleteDownload(download.id, download.localFilePath) },
        onCancel = { viewModel.cancelDownload(download.id) },
    )
}

/**
 * Titles, quality and state of a download (DownloadWorker's status and progress); the play button
 * shows once the file is complete, the cancel button while it is queued or running.
 */
@Composable
internal fun DownloadItemCard(
    entity: DownloadEntity,
    onPlay: () -> Unit,
    onDelete: () -> Unit,
    onCancel: () -> Unit,
) {
    // Only these two statuses count as running, and this one flag drives both the progress bar and
    // the cancel button.
    val isRunning = entity.status == "QUEUED" || entity.status == "DOWNLOADING"
    // Any status outside the four listed gets the failed label. For DOWNLOADING with progress 42,
    // the label reads Mengunduh 42%.
    val state = when (entity.status) {
        "QUEUED" -> "Menunggu"
        "DOWNLOADING" -> "Mengunduh ${entity.progress}%"
        "COMPLETED" -> "Selesai"
        "CANCELLED" -> "Dibatalkan"
        else -> "Gagal"
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(entity.animeTitle, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(entity.episodeTitle, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    "${entity.quality} • $state",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Scales the percentage to the 0..1 fraction the indicator takes, so 42 becomes
                // 0.42.
                if (isRunning) LinearProgressIndicator(progress = { entity.progress / 100f }, modifier = Modifier.fillMaxWidth())
            }
            // Play shows only for COMPLETED, so a queued, running, cancelled or failed download
            // cannot be played from here.
            if (entity.status == "COMPLETED") IconButton(onClick = onPlay) { Icon(Icons.Default.PlayArrow, "Putar") }
            if (isRunning) IconButton(onClick = onCancel) { Icon(Icons.Default.Close, "Batalkan unduhan") }
            // Delete is offered for every status, including while the download is still running.
            IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, "Hapus unduhan", tint = MaterialTheme.colorScheme.error) }
        }
    }
}
