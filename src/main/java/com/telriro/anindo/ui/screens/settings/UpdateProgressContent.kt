package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The update row's trailing spinner, shown while an update check runs. */
@Composable
internal fun UpdateProgressContent(isCheckingUpdate: State<Boolean>) {
    // While no check is running nothing is emitted, so the trailing slot stays empty and takes no
    // space.
    if (isCheckingUpdate.value) {
      CircularProgressIndicator(modifier = Modifier.size(
          24.dp), strokeWidth = 2.dp)
    }
}
