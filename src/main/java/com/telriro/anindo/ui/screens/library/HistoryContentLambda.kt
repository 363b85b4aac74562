package com.telriro.anindo.ui.screens.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity

class HistoryContentLambda(
    private val items: kotlin.collections.List<Any?>,
    private val selectedHistoryUrlsState: MutableState<Set<String>>,
    private val historySelectionModeState: MutableState<Boolean>,
    private val onHistoryClick: (EpisodeProgressEntity) -> Unit,
    private val itemToDeleteState: MutableState<EpisodeProgressEntity?>,
) : @Composable (LazyItemScope, Int, Composer, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        // When the caller leaves the scope bits (0x6) unset, ask the composer: 0x4 means changed,
        // 0x2 unchanged.
        if (changed and 0x6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        // Same for index in bits 0x30: 0x20 changed, 0x10 unchanged.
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
            // Throws ClassCastException if items holds anything but EpisodeProgressEntity.
            val item = items[index] as EpisodeProgressEntity
            // Selection is keyed by episodeUrl, so entries sharing a URL select and deselect
            // together.
            val isSelected = selectedHistoryUrlsState.value.contains(item.episodeUrl)
            HistoryItemCard(
                item = item,
                isSelectionMode = historySelectionModeState.value,
                isSelected = isSelected,
                onToggle = HistoryItemToggleAction(
                    isSelected = isSelected,
                    item = item,
                    selectedHistoryUrlsState = selectedHistoryUrlsState
                ),
                onClick = {
                    if (historySelectionModeState.value) {
                        // Toggles from isSelected as read at composition, not from a fresh lookup
                        // in the set.
                        selectedHistoryUrlsState.value =
                            if (isSelected) selectedHistoryUrlsState.value - item.episodeUrl else selectedHistoryUrlsState.value + item.episodeUrl
                    } else {
                        // Outside selection mode a click opens the item instead of toggling it.
                        onHistoryClick(item)
                    }
                },
                onLongClick = { itemToDeleteState.value = item },
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

}
