/*
 * Pauses the given ExoPlayer on two broadcasts: screen-off pauses only when auto-pause is enabled,
 * while the audio-becoming-noisy broadcast, such as headphones being unplugged, always pauses.
 */
package com.telriro.anindo.ui.screens.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import androidx.media3.exoplayer.ExoPlayer

class AudioAndScreenReceiver(private val isAutoPause: Boolean, private val exoPlayer: ExoPlayer) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or any other action falls through with no effect.
        when (intent?.action) {
            Intent.ACTION_SCREEN_OFF -> {
                if (isAutoPause && exoPlayer.isPlaying) {
                    exoPlayer.pause()
                }
            }
            AudioManager.ACTION_AUDIO_BECOMING_NOISY -> {
                if (exoPlayer.isPlaying) {
                    exoPlayer.pause()
                }
            }
        }
    }
}
