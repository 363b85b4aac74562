package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Speed
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class PlaybackSpeedItem(
    private val defaultPlaybackSpeed: State<Float>,
    private val showSpeedDialog: MutableState<Boolean>
) : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
    if (p3.and(0x11) == 16 && p2.skipping) {
      p2.skipToGroupEnd()
      return
    }

    if (isTraceInProgress()) {
      traceEventStart(1773591949, p3, -1,
          "com.telriro.anindo.ui.screens.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:242)")
    }

    // The summary is the raw Float text plus "x". A speed of 1.5f shows "1.5x", and 1f shows
    // "1.0x" rather than "1x".
    val summary = "${defaultPlaybackSpeed.value}x"
    // Reuse the click handler across recompositions
    p2.startReplaceGroup(-124236309)
    var onClick = p2.rememberedValue()
    // The remembered handler only opens the speed dialog. The current speed is read into the
    // summary, not into the handler.
    if (onClick === Composer.Empty) {
      val created: () -> Unit = { showSpeedDialog.value = true }
      onClick = created
      p2.updateRememberedValue(onClick)
    }
    p2.endReplaceGroup()

    SettingsItem(icon = Icons.Default.Speed, title = "Kecepatan Putar Bawaan",
        summary = summary,
        onClick = onClick as () -> Unit, composer = p2, changed = 24624, mask = 8)

    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
