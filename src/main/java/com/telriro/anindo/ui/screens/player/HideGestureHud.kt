/*
 * Hides the gesture HUD by clearing its flag after a fixed 900 ms delay.
 */
package com.telriro.anindo.ui.screens.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun hideGestureHud(showGestureHud: MutableState<Boolean>) {
    // If this coroutine is cancelled during the 900 ms wait, the HUD stays visible.
    delay(900)
    showGestureHud.value = false
}
