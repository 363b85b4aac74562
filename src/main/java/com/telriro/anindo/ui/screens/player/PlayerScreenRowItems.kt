/*
 * Chips for the player's control row and the actions behind them: quality, text tracks, resize
 * mode, speed, bookmark and download, cast and share. All of them share PlayerChip and mostly
 * ChipLabel, so they look alike. The caller owns the state. The chips only write into the
 * MutableState holders they are given (sheet and dialog flags, indices, speed, stream fields), and
 * the caller observes those holders to show sheets, dialogs and the player. onCastClick fills the
 * current episode and stream states before it raises the cast-dialog flag, so the dialog reads
 * values that are already set. The download chip reads PlaybackQueue directly rather than through
 * parameters.
 */
package com.telriro.anindo.ui.screens.player

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.telriro.anindo.AnindoApp
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.player.PlaybackQueue
import com.telriro.anindo.ui.theme.borderSubtle
import com.telriro.anindo.ui.theme.surfaceCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The speeds the speed chip steps through. */
private val PLAYBACK_SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)

/** Marks a touch on the player, which keeps its controls up. */
internal fun notifyUserInteraction(lastInteractionTime: MutableLongState) {
    // The value is wall-clock milliseconds, so any reader must compare it against
    // System.currentTimeMillis() as well.
    lastInteractionTime.longValue = System.currentTimeMillis()
}

/** One pill of the chip row. */
@Composable
private fun PlayerChip(onClick: () -> Unit, content: @Composable () -> Unit) {
    // RoundedCornerShape(50) is 50 percent of the height, which gives a full pill at any chip
    // size.
    Surface(modifier = Modifier.clickable(onClick = onClick), shape = RoundedCornerShape(50), color = surfaceCard, border = BorderStroke(1.dp, borderSubtle), content = content)
}

/** Icon and text of a chip. */
@Composable
private fun ChipLabel(icon: ImageVector, text: String, tint: Color = Color.White) {
    Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = tint)
        Text(text, color = Color.White, style = MaterialTheme.typography.labelMedium)
    }
}

/** The quality chip: shows the quality playing and opens the quality sheet. */
@Composable
internal fun qualityItem(lastInteractionTime: MutableLongState, showQualitySheet: MutableState<Boolean>, preferredTargetQuality: MutableState<String>, selectedCandidateQuality: MutableState<String?>) {
    // The interaction is recorded before the sheet flag is set, so the click both refreshes the
    // controls' timer and opens the sheet.
    PlayerChip(onClick = {
        notifyUserInteraction(lastInteractionTime)
        showQualitySheet.value = true
    }) {
        PlayerScreenQualityLabel(preferredTargetQuality, selectedCandidateQuality)
    }
}

/** Opens the track dialog (subtitles and audio). */
@Composable
internal fun trackOptionsItem(showTrackDialog: MutableState<Boolean>) {
    // The click only sets the dialog flag; it does not call notifyUserInteraction.
    PlayerChip(onClick = { showTrackDialog.value = true }) {
        Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            TeksSubtitlesIcon()
            Text("Teks", color = Color.White, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** Steps the video's resize mode (Fit, Zoom, Stretch). */
@Composable
internal fun resizeItem(resizeModes: List<Int>, resizeModeIndex: MutableIntState, playerViewRef: MutableState<PlayerView?>, resizeShortLabels: List<String>) {
    PlayerChip(onClick = {
        resizeModeIndex.intValue = (resizeModeIndex.intValue + 1) % resizeModes.size
        playerViewRef.value?.resizeMode = resizeModes[resizeModeIndex.intValue]
    }) {
        // The label is read from the same index, so it matches the mode that was just applied.
        ChipLabel(Icons.Default.AspectRatio, resizeShortLabels[resizeModeIndex.intValue])
    }
}

/** Steps the playback speed. */
@Composable
internal fun speedItem(exoPlayer: ExoPlayer, playbackSpeed: MutableFloatState) {
    PlayerChip(onClick = {
        playbackSpeed.floatValue = PLAYBACK_SPEEDS[(PLAYBACK_SPEEDS.indexOf(playbackSpeed.floatValue) + 1) % PLAYBACK_SPEEDS.size]
        exoPlayer.setPlaybackSpeed(playbackSpeed.floatValue)
    }) {
        // The label uses the Float's default text, such as "1.0x" or "0.75x".
        ChipLabel(Icons.Default.Speed, "${playbackSpeed.floatValue}x")
    }
}

/**
 * The anime's actions: the bookmark chip (adds the anime to the bookmarks or takes it off) and, once
 * an episode is playing, the chip that downloads it: its download stream goes to the download manager.
 */
@Composable
internal fun actionsItem(playerViewModel: PlayerViewModel, activeAnime: Anime, isBookmarked: State<Boolean>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The label follows isBookmarked, not the toggle call, so it changes only when that state
        // updates.
        PlayerChip(onClick = { playerViewModel.toggleBookmark(activeAnime) }) {
            if (isBookmarked.value) ChipLabel(Icons.Default.Bookmark, "Tersimpan", MaterialTheme.colorScheme.primary)
            else ChipLabel(Icons.Default.BookmarkBorder, "Simpan")
        }
        // Collecting both flows recomposes the row when the queue or the index changes. If the
        // index is outside the queue, the lambda returns early and no download chip is drawn.
        val episode = PlaybackQueue.episodes.collectAsState().value.getOrNull(PlaybackQueue.currentIndex.collectAsState().value) ?: return@Row
        // The scope is tied to this composition and runs on the main dispatcher, so the Toast
        // below is shown on the main thread. Leaving the composition cancels any pending resolve.
        val scope = rememberCoroutineScope { Dispatchers.Main.immediate }
        val context = LocalContext.current
        PlayerChip(onClick = {
            scope.launch {
                // The episode is the one captured at the last composition, not read again at click
                // time.
                val stream = playerViewModel.resolveDownloadStream(episode, PlaybackQueue.provider)
                if (stream != null) {
                    // When the stream gives no referer, the episode page URL is used instead.
                    AnindoApp.getInstance().downloadManager.enqueueDownload(
                        animeId = activeAnime.computedId, animeTitle = activeAnime.cleanTitle, posterUrl = activeAnime.posterUrl,
                        episodeTitle = episode.title, episodeUrl = episode.url, videoStreamUrl = stream.url, referer = stream.referer ?: episode.url
                    )
                }
                // A toast is shown in both cases. Its text depends only on whether a stream was
                // resolved.
                Toast.makeText(context, if (stream != null) "Mengunduh ${episode.title}" else "Tautan unduhan tidak ditemukan", Toast.LENGTH_SHORT).show()
            }
        }) {
            ChipLabel(Icons.Default.Download, "Unduh")
        }
    }
}

/**
 * Opens the cast dialog for the stream playing. Before any stream is loaded, the episode of
 * smartEpisodeInfo is resolved first, and its stream is the one the dialog casts.
 */
internal fun onCastClick(
    smartEpisodeInfo: Triple<Episode, Int, String>, scope: CoroutineScope, currentStreamUrl: MutableState<String>, showCastDialog: MutableState<Boolean>,
    context: Context, playerViewModel: PlayerViewModel, providerName: String, currentEpTitle: MutableState<String>,
    currentEpUrl: MutableState<String>, currentReferer: MutableState<String>
) {
    // When a stream URL is already loaded, the dialog opens at once without resolving anything.
    if (currentStreamUrl.value.isNotBlank()) {
        showCastDialog.value = true
        return
    }
    val episode = smartEpisodeInfo.first
    // The caller's scope decides the lifetime and the dispatcher of the resolve and the toast.
    scope.launch {
        val stream = playerViewModel.resolveStream(episode, providerName)
        // On a null or blank URL, a toast is shown and none of the states change, so the dialog
        // stays closed.
        if (stream == null || stream.url.isBlank()) {
            Toast.makeText(context, "Gagal memuat link streaming untuk TV", Toast.LENGTH_SHORT).show()
            return@launch
        }
        // All four stream states are written before showCastDialog, so the dialog never sees a
        // half-filled stream.
        currentEpUrl.value = episode.url
        currentEpTitle.value = episode.title
        currentStreamUrl.value = stream.url
        currentReferer.value = stream.referer ?: episode.url
        showCastDialog.value = true
    }
}

/** The cast chip's label, "Terhubung" while a cast session is connected. */
@Composable
internal fun castStatusContent(isCastConnected: State<Boolean>) {
    // Both the text and the tint switch on isCastConnected: primary and "Terhubung" while
    // connected, white and "Cast" otherwise.
    ChipLabel(Icons.Default.Cast, if (isCastConnected.value) "Terhubung" else "Cast", if (isCastConnected.value) MaterialTheme.colorScheme.primary else Color.White)
}

/** Shares the anime's title and page through the system share sheet. */
internal fun shareAnime(context: Context, activeAnime: Anime) {
    // A plain-text send intent whose body is the title, a newline, then the anime's URL.
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, activeAnime.cleanTitle)
        putExtra(Intent.EXTRA_TEXT, "${activeAnime.cleanTitle}\n${activeAnime.url}")
    }
    // The chooser always shows the picker. FLAG_ACTIVITY_NEW_TASK lets the start work from a
    // context that is not an Activity.
    context.startActivity(Intent.createChooser(send, "Bagikan").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * Draws only the share chip's icon and text; it has no click handling of its own.
 */
@Composable
internal fun shareLabelContent() {
    ChipLabel(Icons.Default.Share, "Bagikan")
}
