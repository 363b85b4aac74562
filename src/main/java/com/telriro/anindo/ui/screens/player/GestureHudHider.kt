/*
 * Waits one second, then clears the shared flag that keeps the gesture HUD on screen.
 */
package com.telriro.anindo.ui.screens.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class GestureHudHider(private val showGestureHud: MutableState<Boolean>) {
    suspend fun CoroutineScope.hideAfterDelay() {
        delay(1000)
        showGestureHud.value = false
    }
}
