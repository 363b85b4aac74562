package com.telriro.anindo

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.util.Rational

import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope

import com.telriro.anindo.core.provider.DynamicScraperRules
import com.telriro.anindo.ui.theme.AnindoTheme

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Hosts the Compose UI and routes PiP remote-action taps to the player through
 * playerActionHandler.
 */
class MainActivity : FragmentActivity() {
    // Whether the activity is currently shown in PiP mode
    private val isInPipModeState = mutableStateOf(false)

    // Global flag indicating whether the video player is currently active
    var isPlayerActiveGlobal: Boolean = false

    // Global flag indicating whether PiP mode can be entered
    var canEnterPipGlobal: Boolean = false

    /**
     * Created and registered in onCreate and unregistered in onDestroy, so it is null only before
     * onCreate runs.
     */
    private var pipReceiver: BroadcastReceiver? = null

    /**
     * Function handler to communicate with the player frame.
     * Called when the user presses an action button in PiP mode, when leaving PiP mode, and when the activity stops or is destroyed.
     * @param controlType 1 = Play/Pause toggle, 2 = Play, 3 = Pause, 4 = Rewind 10s, 5 = Forward 10s, 6 = Ensure Play
     */
    var playerActionHandler: ((Int) -> Unit)? = null

    // Internal mutable state tracking whether the player is currently playing (used in PiP actions)
    private var isPipPlayingState = true

    @Deprecated("Deprecated in Java")
    override fun onPictureInPictureModeChanged(
        isInPipMode: Boolean,
        newConfig: Configuration,
    ) {
        // The PiP transition has finished, so the entering flag is cleared; otherwise onStop would
        // keep skipping its pause.
        super.onPictureInPictureModeChanged(isInPipMode, newConfig)
        setInPipMode(isInPipMode)
        isEnteringPip = false

        // Pause video playback when the PiP window is closed by the user
        if (!isInPipMode) {
            // Expanding PiP back to full screen reports this while the activity is still started
            // (paused, about to resume), so playback continues. Closing the window leaves it
            // stopped or finishing, so playback is paused.
            if (isFinishing || !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                playerActionHandler?.invoke(CONTROL_TYPE_PAUSE)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Enter PiP when the user leaves the app while the player is active and auto-PiP is enabled
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Uses the same three conditions as setAutoEnterEnabled. isPipPlayingState holds the
            // last state reported to updatePipActions, so the PiP icon matches the player.
            if (isPlayerActiveGlobal && canEnterPipGlobal && AnindoApp.instance.settingsManager.isAutoPipEnabled.value) {
                enterPipMode(isPlaying = isPipPlayingState)
            }
        }
    }

    /**
     * Transitions the app into Picture-in-Picture mode.
     * @param isPlaying Whether to display the "Pause" or "Play" icon on the PiP play/pause action
     */
    fun enterPipMode(isPlaying: Boolean = true) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Set before entering because onStop can run during the transition; it must not
                // pause the player then.
                isEnteringPip = true
                isPipPlayingState = isPlaying

                // Fixed 16:9 window whatever the video's real dimensions.
                val aspectRatio = Rational(16, 9)
                val builder =
                    PictureInPictureParams.Builder()
                        .setAspectRatio(aspectRatio)
                        .setActions(buildPipActions(isPlaying))

                // On Android 12+, enable auto-PiP when the user presses Home/Recent if the feature is turned on
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val isAutoPipEnabled =
                        AnindoApp.instance.settingsManager.isAutoPipEnabled.value
                    builder.setAutoEnterEnabled(isAutoPipEnabled && isPlayerActiveGlobal && canEnterPipGlobal)
                }

                val success = enterPictureInPictureMode(builder.build())
                // Reset on refusal or exception so onStop pausing is not suppressed indefinitely.
                if (!success) {
                    isEnteringPip = false
                }
            } catch (e: Exception) {
                isEnteringPip = false
            }
        }
    }

    /**
     * Updates the actions (buttons) displayed in the PiP menu dynamically.
     * Call this whenever the player state changes to update player controls (Play/Pause).
     */
    fun updatePipActions(isPlaying: Boolean) {
        // Stored even below API 26 so a later enterPipMode call reflects the current playing
        // state.
        isPipPlayingState = isPlaying
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val aspectRatio = Rational(16, 9)
                val builder =
                    PictureInPictureParams.Builder()
                        .setAspectRatio(aspectRatio)
                        .setActions(buildPipActions(isPlaying))

                // Support auto-PiP settings for Android 12+ (API 31)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val isAutoPipEnabled =
                        AnindoApp.instance.settingsManager.isAutoPipEnabled.value
                    builder.setAutoEnterEnabled(isAutoPipEnabled && isPlayerActiveGlobal && canEnterPipGlobal)
                }

                // Replaces the buttons of a live PiP window and the auto-enter flag used on the
                // next Home press.
                setPictureInPictureParams(builder.build())
            } catch (e: Exception) {
                // Ignore failures while updating PiP params
            }
        }
    }

    /**
     * Builds a list of remote actions (buttons) to display in PiP mode (Rewind 10s, Play/Pause, Forward 10s).
     */
    private fun buildPipActions(isPlaying: Boolean): List<RemoteAction> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return emptyList()

        // List order is the order the buttons appear: rewind, play/pause, forward.
        val actions = mutableListOf<RemoteAction>()

        // 1. Action 1: Rewind 10 seconds (REPLAY_10 / Rewind icon)
        val replayIntent =
            Intent(ACTION_PIP_CONTROL).apply {
                setPackage(packageName) // Required for RECEIVER_NOT_EXPORTED
                putExtra(EXTRA_CONTROL_TYPE, CONTROL_TYPE_REPLAY)
            }
        // Request codes differ per control type. Intents that differ only in extras compare equal,
        // so a shared code would give one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite
        // its extra.
        val replayPendingIntent =
            PendingIntent.getBroadcast(
                this,
                CONTROL_TYPE_REPLAY,
                replayIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        actions.add(
            RemoteAction(
                Icon.createWithResource(this, R.drawable.ic_pip_replay),
                "Mundur 10d",
                "Mundur 10 detik",
                replayPendingIntent,
            ),
        )

        // 2. Action 2: Play / Pause (Dynamic Play/Pause icon)
        val playPauseIntent =
            Intent(ACTION_PIP_CONTROL).apply {
                setPackage(packageName) // Required for RECEIVER_NOT_EXPORTED
                putExtra(EXTRA_CONTROL_TYPE, CONTROL_TYPE_PLAY_PAUSE)
            }
        val playPausePendingIntent =
            PendingIntent.getBroadcast(
                this,
                CONTROL_TYPE_PLAY_PAUSE,
                playPauseIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        // The icon shows the action a tap performs: pause while playing, play while paused.
        val playPauseIcon =
            if (isPlaying) {
                Icon.createWithResource(this, R.drawable.ic_pip_pause)
            } else {
                Icon.createWithResource(this, R.drawable.ic_pip_play)
            }
        val playPauseTitle = if (isPlaying) "Jeda" else "Putar"
        actions.add(
            RemoteAction(
                playPauseIcon,
                playPauseTitle,
                playPauseTitle,
                playPausePendingIntent,
            ),
        )

        // 3. Action 3: Forward 10 seconds (FASTFORWARD_10 / Forward icon)
        val forwardIntent =
            Intent(ACTION_PIP_CONTROL).apply {
                setPackage(packageName) // Required for RECEIVER_NOT_EXPORTED
                putExtra(EXTRA_CONTROL_TYPE, CONTROL_TYPE_FORWARD)
            }
        val forwardPendingIntent =
            PendingIntent.getBroadcast(
                this,
                CONTROL_TYPE_FORWARD,
                forwardIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        actions.add(
            RemoteAction(
                Icon.createWithResource(this, R.drawable.ic_pip_forward),
                "Maju 10d",
                "Maju 10 detik",
                forwardPendingIntent,
            ),
        )

        return actions
    }

    override fun onStop() {
        super.onStop()
        // Safety fallback: ensure the player continues playing inside PiP mode.
        // Only force-pause the player if it is NOT in PiP mode.
        if (!isInPipMode() && !isEnteringPip) {
            playerActionHandler?.invoke(CONTROL_TYPE_PAUSE)
        }
    }

    override fun onDestroy() {
        // Pauses unconditionally, even when the activity is destroyed from PiP.
        super.onDestroy()
        // Safety fallback: stop/pause the player ONLY when the activity is destroyed
        playerActionHandler?.invoke(CONTROL_TYPE_PAUSE)

        // Unregister our custom BroadcastReceiver
        pipReceiver?.let {
            try {
                // Wrapped in try so a failed unregister cannot crash teardown.
                unregisterReceiver(it)
            } catch (e: Exception) {
                // Ignore error if already unregistered
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Create and register the BroadcastReceiver to handle PiP action clicks
        pipReceiver =
            object : BroadcastReceiver() {
                override fun onReceive(
                    context: Context?,
                    intent: Intent?,
                ) {
                    if (intent?.action == ACTION_PIP_CONTROL) {
                        // A missing extra arrives as 0, which matches no CONTROL_TYPE value, but
                        // it is still passed to the handler.
                        val controlType = intent.getIntExtra(EXTRA_CONTROL_TYPE, 0)
                        playerActionHandler?.invoke(controlType)
                    }
                }
            }
        val filter = IntentFilter(ACTION_PIP_CONTROL)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33+ requires an export flag. RECEIVER_NOT_EXPORTED accepts only this app's
            // broadcasts, including its own PendingIntents.
            registerReceiver(pipReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(pipReceiver, filter)
        }

        // Runs on every onCreate, including configuration recreation. A failed refresh leaves the
        // current rules in place.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                DynamicScraperRules.refreshRules()
            } catch (_: Exception) {
                // Silently ignore failure to refresh scraper rules
            }
        }

        setContent {
            val settingsManager = AnindoApp.instance.settingsManager
            val appThemeOption by settingsManager.appTheme.collectAsState()
            val dynamicColor by settingsManager.dynamicColor.collectAsState()

            val systemDarkMode = isSystemInDarkTheme()
            // "amoled" is a dark variant; any unrecognised value follows the system setting.
            val isDarkTheme =
                when (appThemeOption) {
                    "light" -> false
                    "dark", "amoled" -> true
                    else -> systemDarkMode
                }
            val isAmoledTheme = appThemeOption == "amoled"

            AnindoTheme(
                darkTheme = isDarkTheme,
                amoledBlack = isAmoledTheme,
                dynamicColor = dynamicColor,
            ) {
                AppContent(mainActivity = this@MainActivity)
            }
        }
    }

    /**
     * Compose state, so UI reading isInPipMode() recomposes on PiP changes.
     */
    private fun setInPipMode(inPipMode: Boolean) {
        isInPipModeState.value = inPipMode
    }

    fun isInPipMode(): Boolean = isInPipModeState.value

    companion object {
        /**
         * Lives in the companion, so it is shared by all activity instances.
         */
        var isEnteringPip = false
        const val ACTION_PIP_CONTROL = "com.telriro.anindo.PIP_CONTROL"
        const val EXTRA_CONTROL_TYPE = "control_type"

        /**
         * Values match the playerActionHandler contract; 4, 5 and 1 also serve as PendingIntent
         * request codes.
         */
        const val CONTROL_TYPE_PLAY_PAUSE = 1
        const val CONTROL_TYPE_PLAY = 2
        const val CONTROL_TYPE_PAUSE = 3
        const val CONTROL_TYPE_REPLAY = 4
        const val CONTROL_TYPE_FORWARD = 5
        const val CONTROL_TYPE_ENSURE_PLAY = 6
    }
}
