package com.telriro.anindo.ui.screens.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.telriro.anindo.core.data.local.entity.DownloadEntity

class DownloadContentLambda(
    private val items: kotlin.collections.List<Any?>,
    private val onPlayEpisode: (String, String) -> Unit,
    private val viewModel: LibraryViewModel,
) : @Composable (LazyItemScope, Int, Composer, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        // Scope bits 0x6: if the caller left them unset, 0x4 marks changed and 0x2 unchanged.
        if (changed and 0x6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        // Index bits 0x30 follow the same scheme with 0x20 and 0x10.
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // Recompose unless scope and index are unchanged and the composer may skip
        if (dirty and 0x93 != 0x92 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // Throws if the list element is not a DownloadEntity.
            val item = items[index] as DownloadEntity
            // Delete hands the view model both the id and the file path.
            DownloadItemCard(
                entity = item,
                onPlay = {
                    if (item.localFilePath.isNotBlank()) {
                        // Only reached for a non-blank localFilePath, so taps with no file path do
                        // nothing.
                        onPlayEpisode(item.localFilePath, item.episodeTitle)
                    }
                },
                onDelete = { viewModel.deleteDownload(item.id, item.localFilePath) },
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

}
