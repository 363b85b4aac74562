package com.telriro.anindo.ui.screens.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class ClearCacheItem(
    private val viewModel: SettingsViewModel,
    private val context: Context,
    private val cacheSize: State<String>
) : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
    // Bits 0x11 (17) of p3 equal to 16 plus a skipping composer means nothing this row reads has
    // changed, so the stored group is kept as is.
    if (p3.and(0x11) == 16 && p2.skipping) {
      p2.skipToGroupEnd()
      return
    }

    // Trace start and end share the same guard, and the early return skips both, so events stay
    // paired.
    if (isTraceInProgress()) {
      traceEventStart(-1536826164, p3, -1,
          "com.telriro.anindo.ui.screens.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:516)")
    }

    val summary = "Ukuran cache saat ini: ${cacheSize.value}"
    // Reuse the click handler across recompositions while its captures are unchanged
    p2.startReplaceGroup(-123854594)
    // A new viewModel or context instance rebuilds the handler, so a click never clears through a
    // stale capture.
    val invalid = p2.changedInstance(this.viewModel) or p2.changedInstance(this.context)
    var onClick = p2.rememberedValue()
    if (invalid || onClick === Composer.Empty) {
      val created: () -> Unit = { this.viewModel.clearCache(this.context) }
      onClick = created
      p2.updateRememberedValue(onClick)
    }
    p2.endReplaceGroup()

    SettingsItem(icon = Icons.Default.CleaningServices,
        title = "Bersihkan Cache Gambar", summary = summary,
        onClick = onClick as () -> Unit, composer = p2, changed = 48,
        mask = 8)

    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
