/*
 * Confirms deletion of the selected history entries: the click hands the selected URL set to the
 * view model, then resets the selection, selection-mode and dialog states, which the caller owns
 * and shares.
 */
package com.telriro.anindo.ui.screens.library

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.telriro.anindo.R

internal class DeleteSelectedHistoryButton(
    private val viewModel: LibraryViewModel,
    private val selectedHistoryUrls: MutableState<Set<String>>,
    private val isHistorySelectionMode: MutableState<Boolean>,
    private val showDeleteSelectedHistoryDialog: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        TextButton(
            onClick = {
                viewModel.deleteHistoryItems(selectedHistoryUrls.value)
                selectedHistoryUrls.value = emptySet()
                isHistorySelectionMode.value = false
                showDeleteSelectedHistoryDialog.value = false
            }
        ) {
            Text(stringResource(R.string.yes), color = Color(0xFFFF4D67))
        }
    }
}
