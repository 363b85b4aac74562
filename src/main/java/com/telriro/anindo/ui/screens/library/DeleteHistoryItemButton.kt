/*
 * Delete button for a history entry: a click asks the view model to delete it by its episodeUrl.
 */
package com.telriro.anindo.ui.screens.library

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity

@Composable
internal fun DeleteHistoryItemButton(
    viewModel: LibraryViewModel,
    targetItem: EpisodeProgressEntity,
    itemToDeleteState: MutableState<EpisodeProgressEntity?>,
) {
    TextButton(
        onClick = {
            viewModel.deleteHistoryItem(targetItem.episodeUrl)
            itemToDeleteState.value = null
        },
        content = { Text("Delete") },
    )
}
