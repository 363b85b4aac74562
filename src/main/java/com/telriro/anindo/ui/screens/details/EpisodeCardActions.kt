package com.telriro.anindo.ui.screens.details

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.Episode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * "Open in VLC": resolves [episode]'s stream and hands it to VLC, with its title and the referer
 * the host wants (as a "headers" name/value pair; the episode page when the stream names none).
 */
internal fun episodeOpenAction(
    scope: CoroutineScope,
    context: Context,
    viewModel: DetailsViewModel,
    episode: Episode,
    providerName: String,
    activeAnime: Anime,
): () -> Unit = {
    scope.launch {
        val result = viewModel.resolveStream(episode, providerName)
        if (result != null && result.url.isNotBlank()) {
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(result.url), "video/*")
                .setPackage("org.videolan.vlc")
                .putExtra("title", "${activeAnime.cleanTitle} - ${episode.title}")
                .putExtra("headers", arrayOf("Referer", result.referer ?: episode.url))
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, "VLC belum terpasang", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(context, "Gagal memuat server video episode ini", Toast.LENGTH_SHORT).show()
        }
    }
}

/** "Cast to TV": resolves [episode]'s stream into [castTargetData], which opens the device dialog. */
internal fun castTargetAction(
    scope: CoroutineScope,
    context: Context,
    viewModel: DetailsViewModel,
    episode: Episode,
    providerName: String,
    activeAnime: Anime,
    castTargetData: MutableState<CastEpisodeData?>,
): () -> Unit = {
    scope.launch {
        resolveAndCast(viewModel, episode, providerName, activeAnime, context, mutableStateOf(true), castTargetData)
    }
}
