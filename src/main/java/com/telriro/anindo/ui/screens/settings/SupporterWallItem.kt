package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class SupporterWallItem(private val onNavigateToSupporterWall: () -> Unit) :
    Function3<LazyItemScope, Composer, Int, Unit> {
  /**
   * There is no remembered wrapper here. onNavigateToSupporterWall goes straight to SettingsItem
   * as the click handler.
   */
  override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
    if (p3.and(0x11) == 16 && p2.skipping) {
      p2.skipToGroupEnd()
      return
    }

    if (isTraceInProgress()) {
      traceEventStart(-655184879, p3, -1,
          "com.telriro.anindo.ui.screens.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:556)")
    }

    // Each click runs the constructor's callback as is, with no state change of its own in this
    // row.
    SettingsItem(icon = Icons.Default.EmojiEvents,
        title = "Papan Pendukung (Supporter Wall)",
        summary = "Lihat daftar donatur dan target bulanan", onClick = onNavigateToSupporterWall,
        composer = p2, changed = 432, mask = 8)

    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
