package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class ClearHistoryItem(private val showClearHistoryDialog: MutableState<Boolean>) :
    Function3<LazyItemScope, Composer, Int, Unit> {
  /**
   * Clicking only sets showClearHistoryDialog to true; no history is deleted by this row.
   */
  override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
    if (p3.and(0x11) == 16 && p2.skipping) {
      p2.skipToGroupEnd()
      return
    }

    if (isTraceInProgress()) {
      traceEventStart(-1360497907, p3, -1,
          "com.telriro.anindo.ui.screens.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:526)")
    }

    // Reuse the click handler across recompositions
    p2.startReplaceGroup(-123841902)
    var onClick = p2.rememberedValue()
    // No change check guards this handler: Composer.Empty appears only when the slot has no stored
    // value, so the first handler built is kept on later passes.
    if (onClick === Composer.Empty) {
      val created: () -> Unit = { showClearHistoryDialog.value = true }
      onClick = created
      p2.updateRememberedValue(onClick)
    }
    p2.endReplaceGroup()

    SettingsItem(icon = Icons.Default.DeleteSweep,
        title = "Hapus Seluruh Riwayat Tontonan",
        summary = "Reset seluruh catatan progres episode yang pernah ditonton",
        onClick = onClick as () -> Unit, composer = p2, changed = 25008,
        mask = 8)

    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
