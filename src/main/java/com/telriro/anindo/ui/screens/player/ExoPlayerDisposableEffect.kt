/*
 * Tears down the player when the composition leaves. It detaches the listener, saves the last
 * position, unhooks and releases the player, and then resets the window brightness. Position and
 * duration are read before release, because a released player can no longer be used.
 */
package com.telriro.anindo.ui.screens.player

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

internal class ExoPlayerDisposableEffect(
    private val exoPlayer: ExoPlayer,
    private val listener: Player.Listener,
    private val playerViewModel: PlayerViewModel,
    private val effectiveAnimeId: String,
    private val effectiveAnimeTitle: String,
    private val effectivePosterUrl: String,
    private val activity: Activity?,
    private val currentEpUrl: MutableState<String>,
    private val currentEpTitle: MutableState<String>,
    private val playerViewRef: MutableState<PlayerView?>
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
        val currentPos = exoPlayer.currentPosition
        val currentDur = exoPlayer.duration
        // ExoPlayer reports an unknown duration as a negative value, so progress is saved only
        // when the duration is known and the episode URL is not blank.
        if (currentEpUrl.value.isNotBlank() && currentDur > 0) {
            playerViewModel.saveProgress(
                animeId = effectiveAnimeId,
                animeTitle = effectiveAnimeTitle,
                animePosterUrl = effectivePosterUrl,
                episodeUrl = currentEpUrl.value,
                episodeTitle = currentEpTitle.value,
                episodeNumber = "",
                positionMs = currentPos,
                durationMs = currentDur
            )
        }
        // The view is detached and its reference cleared before release, so nothing keeps pointing
        // at the released player.
        exoPlayer.clearVideoSurface()
        playerViewRef.value?.player = null
        playerViewRef.value = null
        exoPlayer.stop()
        exoPlayer.clearMediaItems()
        exoPlayer.release()
        activity?.window?.let { win ->
            val lp = win.attributes
            // This removes any screen brightness override. The attributes are assigned back to the
            // window so that the change takes effect.
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            win.attributes = lp
        }
    }
}
