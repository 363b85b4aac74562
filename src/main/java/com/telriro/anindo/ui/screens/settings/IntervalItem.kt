/*
 * Renders the settings row for how often new releases are checked. The hour count from
 * animeCheckIntervalHours becomes the subtitle label, and a tap only raises showIntervalDialog so
 * the owning screen can show the picker.
 */
package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Timer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Shows and opens the dialog that configures the release check interval. */
internal class IntervalItem(
    private val animeCheckIntervalHours: State<Int>,
    private val showIntervalDialog: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        // Five preset hour values get fixed labels. Any other count uses the generic template, so
        // 8 becomes "Setiap 8 Jam" without a preset suffix.
        val intervalLabel = when (animeCheckIntervalHours.value) {
            1 -> "Setiap 1 Jam"
            3 -> "Setiap 3 Jam (Bawaan)"
            6 -> "Setiap 6 Jam"
            12 -> "Setiap 12 Jam"
            24 -> "Setiap 24 Jam (Sekali Sehari)"
            else -> "Setiap ${animeCheckIntervalHours.value} Jam"
        }
        SettingsItem(
            icon = Icons.Default.Timer,
            title = "Interval Pengecekan Rilis",
            subtitle = intervalLabel,
            onClick = { showIntervalDialog.value = true })
    }
}
