/*
 * On disposal, sets the activity's playerActionHandler to null; a null activity is skipped.
 */
package com.telriro.anindo.ui.screens.player

import androidx.compose.runtime.DisposableEffectResult
import com.telriro.anindo.MainActivity

internal class PlayerActionHandlerDisposableEffect(
    private val mainActivity: MainActivity?
) : DisposableEffectResult {
    override fun dispose() {
        mainActivity?.playerActionHandler = null
    }
}
