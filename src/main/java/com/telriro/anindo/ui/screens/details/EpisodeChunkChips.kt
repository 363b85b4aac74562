package com.telriro.anindo.ui.screens.details

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.telriro.anindo.core.model.Episode

/** The order toggle's icon: up while the list runs newest first. */
@Composable
internal fun ReverseOrderIcon(isReverseOrder: MutableState<Boolean>) {
    Icon(
        imageVector = if (isReverseOrder.value) Icons.Default.ArrowUpward else Icons.Default.ArrowDownward,
        contentDescription = "Balik urutan",
    )
}

/** The chip showing every episode, selected index 0. */
@Composable
internal fun ChunkSelectorHeader(selectedChunkIndex: MutableIntState, state: DetailsUiState) {
    FilterChip(
        selected = selectedChunkIndex.intValue == 0,
        onClick = { selectedChunkIndex.intValue = 0 },
        label = { Text("Semua (${(state as DetailsUiState.Success).episodes.size})") },
    )
}

/** The chip of chunk [idx] (0-based); the selected index counts from 1, as 0 is "all". */
@Composable
internal fun ChunkItem(chunks: List<List<Episode>>, selectedChunkIndex: MutableIntState, idx: Int) {
    val first = chunks.take(idx).sumOf { it.size } + 1
    FilterChip(
        selected = selectedChunkIndex.intValue == idx + 1,
        onClick = { selectedChunkIndex.intValue = idx + 1 },
        label = { Text("$first-${first + chunks[idx].size - 1}") },
    )
}
