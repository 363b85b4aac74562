package com.telriro.anindo.ui.screens.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Row of a tracker account ([service]: AniList or MyAnimeList) showing the linked name. It opens
 * AniListSyncContent in a dialog; saving checks the typed token with the service through [verify]
 * (SyncManager), which stores it with the name it names.
 */
@Composable
internal fun LazyItemScope.TrackerSyncItem(
    context: Context,
    service: String,
    tokenUrl: String,
    username: StateFlow<String>,
    verify: suspend (String) -> Result<String>,
) {
    val linkedName = username.collectAsState()
    val showDialog = remember { mutableStateOf(false) }
    val tempToken = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val isSaving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    SettingsItem(
        icon = Icons.Default.Sync,
        title = "Sinkronisasi $service",
        subtitle = if (linkedName.value.isBlank()) "Belum terhubung" else "Terhubung: ${linkedName.value}",
        onClick = { showDialog.value = true },
    )

    if (showDialog.value) {
        val close = { showDialog.value = false; error.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text("Sinkronisasi $service") },
            text = {
                Column {
                    AniListSyncContent(context, linkedName, tempToken, service, tokenUrl)()
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                if (linkedName.value.isBlank()) {
                    TextButton(enabled = !isSaving.value, onClick = {
                        isSaving.value = true
                        scope.launch {
                            verify(tempToken.value)
                                .onSuccess { name ->
                                    tempToken.value = ""
                                    close()
                                    Toast.makeText(context, "Terhubung ke $service sebagai $name", Toast.LENGTH_SHORT).show()
                                }
                                .onFailure { error.value = it.message ?: "Token $service tidak valid" }
                            isSaving.value = false
                        }
                    }) { Text(if (isSaving.value) "Memeriksa..." else "Simpan") }
                }
            },
            dismissButton = { TextButton(onClick = close) { Text("Tutup") } },
        )
    }
}
