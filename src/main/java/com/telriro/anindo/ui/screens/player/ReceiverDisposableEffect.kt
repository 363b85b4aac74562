/*
 * On disposal, removes the lifecycle observer and then unregisters the broadcast receiver, undoing
 * both registrations.
 */
package com.telriro.anindo.ui.screens.player

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ReceiverDisposableEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val context: Context,
    private val audioAndScreenReceiver: BroadcastReceiver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so catching it lets dispose finish instead of crashing.
            context.unregisterReceiver(audioAndScreenReceiver)
        } catch (e: IllegalArgumentException) {
            // Already unregistered
        }
    }
}
