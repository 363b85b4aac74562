/*
 * Turns taps on the video surface into player actions for a Compose pointer-input block. A double
 * tap seeks back or forward by a fixed step depending on which half of the width was hit, and adds
 * up the seconds of quick repeated taps on one side for a ripple display. A single tap toggles the
 * controls. A press held past 300 ms plays at 2x until release. All coordination goes through the
 * passed-in state holders, so callers must keep the same instances across recompositions.
 */
package com.telriro.anindo.ui.screens.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.detectPlayerTapGestures(
    isInPipMode: Boolean,
    seekStepMs: Long,
    haptic: HapticFeedback,
    exoPlayer: ExoPlayer,
    coroutineScope: CoroutineScope,
    wasHolding2xState: MutableState<Boolean>,
    isDraggingGestureState: MutableState<Boolean>,
    lastInteractionTimeState: MutableLongState,
    isLockedState: MutableState<Boolean>,
    seekRippleSideState: MutableState<String?>,
    lastSeekTapTimeState: MutableLongState,
    seekAccumulatedSecondsState: MutableLongState,
    currentPositionState: MutableLongState,
    seekRippleJobState: MutableState<Job?>,
    isHolding2xState: MutableState<Boolean>,
    isControlsVisibleState: MutableState<Boolean>,
    lastHoldEndTimeState: MutableLongState,
    playbackSpeedState: MutableFloatState
) {
    // In picture-in-picture no detector is installed, so taps, seeks and 2x holds are ignored
    // entirely.
    if (isInPipMode) return

    detectTapGestures(
        onDoubleTap = { offset ->
            val wasHolding2x = wasHolding2xState.value
            val isDragging = isDraggingGestureState.value
            if (!wasHolding2x && !isDragging) {
                notifyUserInteraction(lastInteractionTimeState)
                
                if (!isLockedState.value) {
                    val tapX = offset.x
                    val screenWidth = size.width
                    val isLeft = tapX < screenWidth / 2f
                    val side = if (isLeft) "left" else "right"
                    // Integer division truncates, so a 10000 ms step gives 10 and a 1500 ms step
                    // gives 1.
                    val stepSeconds = seekStepMs / 1000L
                    
                    // ── Quick seek accumulation ──
                    val now = System.currentTimeMillis()
                    val isSameSide = seekRippleSideState.value == side
                    // Taps on the same side under 800 ms apart extend one session: with a 10000 ms
                    // step, right taps at 0, 500 and 1000 ms show 10, 20 and 30 seconds.
                    val isStillActive = now - lastSeekTapTimeState.longValue < 800L
                    
                    if (isSameSide && isStillActive) {
                        // Accumulate more seconds
                        seekAccumulatedSecondsState.longValue += stepSeconds
                    } else {
                        // New session: reset accumulation
                        seekAccumulatedSecondsState.longValue = stepSeconds
                        seekRippleSideState.value = side
                    }
                    lastSeekTapTimeState.longValue = now
                    
                    // Haptic failures are ignored so they cannot stop the seek.
                    try { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove) } catch (_: Exception) {}
                    
                    if (isLeft) {
                        // Clamped at zero: from 3000 ms with a 10000 ms step the target is 0.
                        val newPos = (exoPlayer.currentPosition - seekStepMs).coerceAtLeast(0L)
                        exoPlayer.seekTo(newPos)
                        // The target is written to shared state at once, so the shown position
                        // matches the seek without waiting on the player.
                        currentPositionState.longValue = newPos
                    } else {
                        // Clamped at the end once it is known; an unknown duration (C.TIME_UNSET,
                        // negative) would seek to the start instead.
                        val duration = exoPlayer.duration.takeIf { it >= 0L } ?: Long.MAX_VALUE
                        val newPos = (exoPlayer.currentPosition + seekStepMs).coerceAtMost(duration)
                        exoPlayer.seekTo(newPos)
                        currentPositionState.longValue = newPos
                    }
                    
                    // ── Ripple auto-hide timer (resets on every tap) ──
                    seekRippleJobState.value?.cancel()
                    // Each tap cancels the previous timer, so the ripple clears 850 ms after the
                    // last tap, slightly after the 800 ms window has closed.
                    seekRippleJobState.value = coroutineScope.launch {
                        delay(850L)
                        seekRippleSideState.value = null
                        seekAccumulatedSecondsState.longValue = 0L
                    }
                }
            } else {
                wasHolding2xState.value = false
            }
        },
        onTap = {
            val wasHolding2x = wasHolding2xState.value
            val isDragging = isDraggingGestureState.value
            if (!wasHolding2x && !isDragging) {
                notifyUserInteraction(lastInteractionTimeState)
                isControlsVisibleState.value = !isControlsVisibleState.value
            } else {
                wasHolding2xState.value = false
            }
        },
        onPress = { _ ->
            var isPressHolding = false
            val holdJob = coroutineScope.launch {
                // A release before 300 ms cancels this job at the finally block, so short presses
                // never change speed.
                delay(300)
                if (!isLockedState.value && !isDraggingGestureState.value) {
                    // Only set once the speed has actually been raised, so the finally block
                    // restores speed only for real holds.
                    isPressHolding = true
                    wasHolding2xState.value = true
                    isHolding2xState.value = true
                    isControlsVisibleState.value = false
                    try {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    } catch (_: Exception) {}
                    exoPlayer.setPlaybackSpeed(2f)
                }
            }
            try {
                // The finally block also runs if this gesture coroutine is cancelled, so a hold
                // cannot leave playback stuck at 2x.
                tryAwaitRelease()
            } finally {
                holdJob.cancel()
                if (isPressHolding) {
                    isHolding2xState.value = false
                    lastHoldEndTimeState.longValue = System.currentTimeMillis()
                    // Restores the chosen speed from shared state rather than 1x.
                    exoPlayer.setPlaybackSpeed(playbackSpeedState.floatValue)
                }
            }
        }
    )
}
