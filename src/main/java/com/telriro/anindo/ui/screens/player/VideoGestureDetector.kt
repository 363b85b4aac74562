/*
 * Turns vertical drags over the video into volume and brightness changes and writes them to shared
 * Compose state that a gesture HUD reads. detect runs inside a pointer input scope and returns at
 * once in PiP mode, when locked, or with gestures disabled. Each drag event moves the stored
 * percent, applies it to the music stream or the window, then updates the HUD icon, text and
 * progress.
 */
package com.telriro.anindo.ui.screens.player

import android.app.Activity
import android.media.AudioManager
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrightnessMedium
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class VideoGestureDetector(
    private val isInPipMode: Boolean,
    private val isGesturesEnabled: Boolean,
    private val isLocked: MutableState<Boolean>,
    private val isDraggingGesture: MutableState<Boolean>,
    private val lastInteractionTime: MutableLongState,
    private val coroutineScope: CoroutineScope,
    private val showGestureHud: MutableState<Boolean>,
    private val maxVolume: Int,
    private val audioManager: AudioManager,
    private val activity: Activity?,
    private val volumePercent: MutableFloatState,
    private val gestureHudIcon: MutableState<ImageVector>,
    private val gestureHudText: MutableState<String>,
    private val gestureHudProgress: MutableState<Float>,
    private val brightnessPercent: MutableFloatState,
) {
    /**
     * The PiP, lock and enabled flags are read once on entry, so a later change to isLocked does
     * not stop a detector that is already running.
     */
    suspend fun detect(scope: PointerInputScope) {
        if (isInPipMode || isLocked.value || !isGesturesEnabled) return
        // Drag end hides the HUD after 600 ms so the final value stays readable. Cancel hides it
        // at once. Both clear isDraggingGesture.
        scope.detectVerticalDragGestures(
            onDragStart = {
                isDraggingGesture.value = true
                notifyUserInteraction(lastInteractionTime)
            },
            onDragEnd = {
                isDraggingGesture.value = false
                coroutineScope.launch { delay(600); showGestureHud.value = false }
            },
            onDragCancel = { isDraggingGesture.value = false; showGestureHud.value = false },
            onVerticalDrag = { change, dragAmount ->
                change.consume()
                notifyUserInteraction(lastInteractionTime)
                showGestureHud.value = true
                val sensitivity = 400f
                val delta = -dragAmount / sensitivity

                // Right half of the screen adjusts volume, left half adjusts brightness
                if (change.position.x > scope.size.width / 2f) {
                    // Dragging up gives a negative dragAmount and so a positive delta. 400 px of
                    // travel spans the whole 0..1 range: for example, 100 px up adds 0.25.
                    val newVol = (volumePercent.floatValue + delta).coerceIn(0f, 1f)
                    volumePercent.floatValue = newVol
                    // The index is truncated: with maxVolume 15 and newVol 0.5, the stream gets 7.
                    // Flags 0 means no system volume panel is shown.
                    audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        (newVol * maxVolume).toInt(),
                        0
                    )
                    gestureHudIcon.value = Icons.Default.VolumeUp
                    // The text and progress use the clamped value, so 0.5 shows "Volume 50%".
                    gestureHudText.value = "Volume ${(newVol * 100).toInt()}%"
                    gestureHudProgress.value = newVol
                } else {
                    // The floor of 0.01 keeps brightness above 0, the darkest window setting.
                    val newBri = (brightnessPercent.floatValue + delta).coerceIn(0.01f, 1f)
                    brightnessPercent.floatValue = newBri
                    val updateBrightness = { act: Activity ->
                        act.window?.let { window ->
                            val lp = window.attributes
                            lp.screenBrightness = newBri
                            // The attributes must be assigned back to the window for the change to
                            // take effect. Editing lp alone does not apply it.
                            window.attributes = lp
                        }
                    }
                    // With a null activity, only the stored percent and the HUD change, and the
                    // screen brightness stays as it is.
                    activity?.let(updateBrightness)
                    gestureHudIcon.value = Icons.Default.BrightnessMedium
                    gestureHudText.value = "Kecerahan ${(newBri * 100).toInt()}%"
                    gestureHudProgress.value = newBri
                }
            }
        )
    }
}
