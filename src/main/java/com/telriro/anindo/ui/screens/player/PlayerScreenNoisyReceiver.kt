/*
 * Pauses the given ExoPlayer when the system broadcasts that audio is becoming noisy; any other
 * intent is ignored.
 */
package com.telriro.anindo.ui.screens.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager

import androidx.media3.exoplayer.ExoPlayer

class PlayerScreenNoisyReceiver internal constructor(private val exoPlayer: ExoPlayer) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
            // This only pauses, and nothing here resumes playback.
            if (exoPlayer.isPlaying) exoPlayer.pause()
        }
    }
}
