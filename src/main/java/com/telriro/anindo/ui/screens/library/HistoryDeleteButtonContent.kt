package com.telriro.anindo.ui.screens.library

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity

/**
 * Button content that confirms deleting one history entry.
 */
internal class HistoryDeleteButtonContent(
    private val viewModel: LibraryViewModel,
    private val targetItem: EpisodeProgressEntity,
    private val itemToDeleteState: MutableState<EpisodeProgressEntity?>,
) : @Composable (Composer, Int) -> Unit {

    @Composable
    override operator fun invoke(composer: Composer, changed: Int) {
        // Bits 0x3 of changed: 0x2 together with a skipping composer means nothing to redraw.
        if (changed and 0x3 != 0x2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    188737235,
                    changed,
                    -1,
                    "com.telriro.anindo.ui.screens.library.LibraryScreen.<anonymous>.<anonymous>.<anonymous> (LibraryScreen.kt:484)"
                )
            }
            TextButton(
                onClick = { deleteTargetItem(viewModel = viewModel, targetItem = targetItem, itemToDeleteState = itemToDeleteState) },
                content = { Text("Delete") },
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

    companion object {
        private fun deleteTargetItem(
            viewModel: LibraryViewModel,
            targetItem: EpisodeProgressEntity,
            itemToDeleteState: MutableState<EpisodeProgressEntity?>,
        ): Unit {
            // History is deleted by episodeUrl, not by the entity itself.
            viewModel.deleteHistoryItem(targetItem.episodeUrl)
            // Cleared after the delete call, so no pending target remains once the request is
            // made.
            itemToDeleteState.value = null
            return Unit
        }
    }
}
