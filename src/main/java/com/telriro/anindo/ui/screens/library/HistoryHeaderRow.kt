/*
 * Draws the header above the history list, reading and writing state that the caller owns and
 * passes in. The checkbox, buttons and labels change only that shared state: the selection-mode
 * flag, the set of selected episode URLs and two dialog flags. Nothing is deleted here. The caller
 * watches the dialog flags, asks for confirmation and does the deletion. Selection is keyed by
 * episodeUrl, so the selected set and the history list are compared by size alone.
 */
package com.telriro.anindo.ui.screens.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity

// Header of the history tab: selection controls while selecting,
// otherwise the entry count with "select" and "clear all" actions.
@Composable
internal fun HistoryHeaderRow(
    isHistorySelectionMode: MutableState<Boolean>,
    selectedHistoryUrls: MutableState<Set<String>>,
    history: State<List<EpisodeProgressEntity>>,
    showDeleteSelectedHistoryDialog: MutableState<Boolean>,
    showClearAllHistoryDialog: MutableState<Boolean>
) {
    // SpaceBetween pushes the two inner groups to opposite ends of the row, so the count or
    // selection label sits at the start and the actions sit at the end.
    Row(
        modifier              = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment     = Alignment.CenterVertically
    ) {
        if (isHistorySelectionMode.value) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The box shows checked when the selected count equals the history size. For
                // example, 3 of 3 is checked and 2 of 3 is not. The isNotEmpty guard stops an
                // empty history (0 == 0) from showing as all selected.
                Checkbox(
                    checked         = selectedHistoryUrls.value.size == history.value.size &&
                            history.value.isNotEmpty(),
                    onCheckedChange = { checked ->
                        selectedHistoryUrls.value = if (checked)
                            history.value.map { it.episodeUrl }.toSet()
                        else
                            emptySet()
                    }
                )
                Spacer(Modifier.width(4.dp))
                // Reads the selected set's size on each recomposition, so the count follows every
                // checkbox change or row toggle.
                Text(
                    text       = "${selectedHistoryUrls.value.size} dipilih",
                    fontWeight = FontWeight.SemiBold,
                    style      = MaterialTheme.typography.bodyMedium
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Leaving selection mode also empties the set, so the next time the mode is
                // entered it starts with nothing selected.
                TextButton(
                    onClick = {
                        isHistorySelectionMode.value = false
                        selectedHistoryUrls.value    = emptySet()
                    }
                ) {
                    Text("Batal")
                }
                // The delete button appears only while at least one URL is selected, so the delete
                // dialog cannot be opened with an empty selection.
                if (selectedHistoryUrls.value.isNotEmpty()) {
                    Spacer(Modifier.width(4.dp))
                    // Only raises the dialog flag. The selected URLs stay in selectedHistoryUrls
                    // for the caller to read after confirmation.
                    Button(
                        onClick        = { showDeleteSelectedHistoryDialog.value = true },
                        modifier       = Modifier.height(34.dp),
                        colors         = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.error
                        ),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
                    ) {
                        Text("Hapus (${selectedHistoryUrls.value.size})")
                    }
                }
            }
        } else {
            // Outside selection mode, this shows the total number of history entries.
            Text(
                text  = "${history.value.size} episode tercatat",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Turns on selection mode without changing selectedHistoryUrls, so whatever the
                // set already holds carries over.
                OutlinedButton(
                    onClick        = { isHistorySelectionMode.value = true },
                    modifier       = Modifier.height(32.dp),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                ) {
                    Text("Pilih")
                }
                Spacer(Modifier.width(6.dp))
                // Like the delete-selected button, this only sets a flag. Confirmation and
                // clearing are left to whoever observes showClearAllHistoryDialog.
                IconButton(
                    onClick  = { showClearAllHistoryDialog.value = true },
                    modifier = Modifier.size(32.dp)
                ) {
                    Icon(
                        imageVector        = Icons.Default.Delete,
                        contentDescription = "Hapus semua riwayat",
                        tint               = MaterialTheme.colorScheme.error
                    )
                }
            }
        }
    }
}
