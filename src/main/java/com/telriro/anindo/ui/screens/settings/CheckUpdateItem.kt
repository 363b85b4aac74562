package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.telriro.anindo.core.util.UpdateChecker

internal class CheckUpdateItem(
    private val isCheckingUpdate: State<Boolean>,
    private val viewModel: SettingsViewModel
) : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
    if (p3.and(0x11) == 16 && p2.skipping) {
      p2.skipToGroupEnd()
      return
    }

    if (isTraceInProgress()) {
      traceEventStart(-302528365, p3, -1,
          "com.telriro.anindo.ui.screens.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:570)")
    }

    val summary = "Versi rilis saat ini: ${UpdateChecker.CURRENT_VERSION_TAG}"
    // Key -209665107 matches the trace key in UpdateProgressContent, so the same spinner lambda is
    // kept across passes.
    val trailingContent = rememberComposableLambda(-209665107, true,
        UpdateProgressContent(this.isCheckingUpdate), p2, 54)
    // Reuse the click handler across recompositions while its captures are unchanged
    p2.startReplaceGroup(-123775442)
    // changed() compares the State object, not its Boolean value. A toggled check does not rebuild
    // the handler, because the handler reads the value at click time.
    val invalid = p2.changed(this.isCheckingUpdate) or p2.changedInstance(this.viewModel)
    var onClick = p2.rememberedValue()
    if (invalid || onClick === Composer.Empty) {
      val created: () -> Unit = {
        if (!this.isCheckingUpdate.value) {
          this.viewModel.checkForAppUpdates()
        }
      }
      onClick = created
      p2.updateRememberedValue(onClick)
    }
    p2.endReplaceGroup()

    SettingsItem(icon = Icons.Default.SystemUpdate,
        title = "Periksa Pembaruan Aplikasi",
        summary = summary,
        trailingContent = trailingContent,
        onClick = onClick as () -> Unit, composer = p2, changed = 3120,
        mask = 0)

    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
