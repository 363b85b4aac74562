package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class ResetSettingsItem(private val showResetDialog: MutableState<Boolean>) :
    Function3<LazyItemScope, Composer, Int, Unit> {
  /**
   * This row never resets anything itself. A click only sets showResetDialog to true, and any
   * reset has to come from whatever reads that flag.
   */
  override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
    if (p3.and(0x11) == 16 && p2.skipping) {
      p2.skipToGroupEnd()
      return
    }

    if (isTraceInProgress()) {
      traceEventStart(-1184169650, p3, -1,
          "com.telriro.anindo.ui.screens.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:534)")
    }

    // Reuse the click handler across recompositions
    p2.startReplaceGroup(-123830805)
    var onClick = p2.rememberedValue()
    // The handler is built when the slot holds Composer.Empty and then reused, since nothing here
    // marks it invalid.
    if (onClick === Composer.Empty) {
      val created: () -> Unit = { showResetDialog.value = true }
      onClick = created
      p2.updateRememberedValue(onClick)
    }
    p2.endReplaceGroup()

    SettingsItem(icon = Icons.Default.RestartAlt,
        title = "Reset Pengaturan ke Awal",
        summary = "Kembalikan seluruh konfigurasi ke pengaturan pabrik bawaan",
        onClick = onClick as () -> Unit, composer = p2, changed = 25008, mask = 8)

    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
