package com.telriro.anindo.ui.screens.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

// Hides the seek ripple and resets the accumulated seek after a short pause.
private suspend fun clearSeekRipple(
    seekRippleSide: MutableState<String?>,
    seekAccumulatedSeconds: MutableLongState,
) {
    // The 750 ms pause keeps the ripple visible; cancelling the calling job skips both resets.
    delay(750L)
    seekRippleSide.value = null
    seekAccumulatedSeconds.longValue = 0L
}
