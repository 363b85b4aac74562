/*
 * Turns a remote URL or an absolute file path into a Media3 MediaItem, optionally with a forced
 * container type.
 */
package com.telriro.anindo.ui.screens.player

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import java.io.File

/**
 * The media item for a stream URL or a local file path (a download). mimeTypeHint forces the
 * container; without it an .m3u8 or .mpd URL is taken as HLS or DASH, and anything else is left to
 * the extractors.
 */
internal fun buildFlexibleMediaItem(url: String, mimeTypeHint: String? = null): MediaItem {
    // A leading slash marks a local path, which becomes a file URI.
    val uri = if (url.startsWith("/")) Uri.fromFile(File(url)) else Uri.parse(url)
    val mimeType = mimeTypeHint ?: when {
        // These are substring tests on the whole URL, and .m3u8 is checked first.
        url.contains(".m3u8", ignoreCase = true) -> MimeTypes.APPLICATION_M3U8
        url.contains(".mpd", ignoreCase = true) -> MimeTypes.APPLICATION_MPD
        else -> null
    }
    return MediaItem.Builder().setUri(uri).setMimeType(mimeType).build()
}
