package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class UpdateProgressContent(private val isCheckingUpdate: State<Boolean>) :
    Function2<Composer, Int, Unit> {
  override fun invoke(p1: Composer, p2: Int) {
    // Skipping requires the low two bits of p2 to be exactly 2 (binary 10) while the composer
    // allows it.
    if (p2.and(3).xor(2) == 0 && p1.skipping) {
      p1.skipToGroupEnd()
      return
    }

    if (isTraceInProgress()) {
      traceEventStart(-209665107, p2, -1,
          "com.telriro.anindo.ui.screens.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:575)")
    }

    // While no check is running nothing is emitted, so the trailing slot stays empty and takes no
    // space.
    if (this.isCheckingUpdate.value) {
      CircularProgressIndicator(modifier = Modifier.Companion.size(
          24.dp), strokeWidth = 2.dp, composer = p1, changed = 390, mask = 26)
    }

    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
