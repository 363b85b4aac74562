package com.telriro.anindo.ui.screens.player

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telriro.anindo.ui.theme.textSecondary

/** The key under which the quality sheet keeps its "remember" switch. */
internal const val REMEMBER_SERVER_KEY = "remember_server_config"

/** The quality sheet's first row: what choosing does. */
@Composable
internal fun PlayerScreenSettingsHeader() {
    Text(
        "Pilih resolusi; server yang menyediakannya dicoba satu per satu.",
        color = textSecondary,
        style = MaterialTheme.typography.bodySmall
    )
}

/** Shown while the episode's servers are still being listed. */
@Composable
internal fun PlayerScreenSettingsLoading() {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        Text("Memuat daftar server...", color = textSecondary, style = MaterialTheme.typography.bodySmall)
    }
}

/** The "remember" switch: the chosen quality is kept for the next episodes and visits. */
@Composable
internal fun PlayerScreenSettingsRememberSwitch(sharedPrefs: SharedPreferences, rememberServerConfig: MutableState<Boolean>) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text("Ingat pilihan server", color = Color.White, style = MaterialTheme.typography.bodyMedium)
            Text("Dipakai lagi untuk episode berikutnya", color = textSecondary, style = MaterialTheme.typography.labelSmall)
        }
        Switch(
            checked = rememberServerConfig.value,
            onCheckedChange = {
                rememberServerConfig.value = it
                sharedPrefs.edit().putBoolean(REMEMBER_SERVER_KEY, it).apply()
            }
        )
    }
}

/** Closes the quality sheet. */
@Composable
internal fun PlayerScreenSettingsCloseButton(showQualitySheet: MutableState<Boolean>) {
    TextButton(onClick = { showQualitySheet.value = false }, modifier = Modifier.fillMaxWidth()) {
        TutupCloseIcon()
        Text("Tutup", color = Color.White)
    }
}
