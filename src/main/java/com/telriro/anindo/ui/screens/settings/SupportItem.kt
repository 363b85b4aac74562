package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Coffee
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class SupportItem(private val showSupportDialog: MutableState<Boolean>) :
    Function3<LazyItemScope, Composer, Int, Unit> {
  /**
   * A tap only flips showSupportDialog to true. Whatever observes that state decides what is
   * shown.
   */
  override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
    if (p3.and(0x11) == 16 && p2.skipping) {
      p2.skipToGroupEnd()
      return
    }

    if (isTraceInProgress()) {
      traceEventStart(-831513136, p3, -1,
          "com.telriro.anindo.ui.screens.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:548)")
    }

    // Reuse the click handler across recompositions
    p2.startReplaceGroup(-123812691)
    var onClick = p2.rememberedValue()
    // The handler is created once per slot and kept. No captured value is compared, so later
    // passes reuse the first handler.
    if (onClick === Composer.Empty) {
      val created: () -> Unit = { showSupportDialog.value = true }
      onClick = created
      p2.updateRememberedValue(onClick)
    }
    p2.endReplaceGroup()

    SettingsItem(icon = Icons.Default.Coffee,
        title = "Dukung Pengembang (Traktir Kopi)",
        summary = "Traktir kopi via Trakteer (QRIS / GoPay / OVO / Dana)",
        onClick = onClick as () -> Unit, composer = p2, changed = 25008, mask = 8)

    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
