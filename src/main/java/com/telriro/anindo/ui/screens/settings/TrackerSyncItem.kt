/*
 * Builds one tracker's row in the settings list and, when the row is opened, the form below it.
 * The username flow is collected into one state that both the row's subtitle and
 * TrackerSyncContent read. The typed token, the open flag, the error text and the saving flag live
 * in remembered state local to this item. Saving runs verify in a coroutine tied to this
 * composition. On success the panel closes, and once the username flow emits a name the content
 * switches to its connected view.
 */
package com.telriro.anindo.ui.screens.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Row of a tracker account ([service]: AniList or MyAnimeList) showing the linked name. A tap
 * opens TrackerSyncContent below it; saving checks the typed token with the service through
 * [verify] (SyncManager), which stores it with the name it names.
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
    // These remembered states are lost when the item leaves composition, for example when the row
    // scrolls far out of the lazy list, so a half-typed token does not survive that.
    val expanded = remember { mutableStateOf(false) }
    val tempToken = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val isSaving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    SettingsItem(
        icon = Icons.Default.Sync,
        title = "Sinkronisasi $service",
        subtitle = if (linkedName.value.isBlank()) "Belum terhubung" else "Terhubung: ${linkedName.value}",
        onClick = { expanded.value = !expanded.value },
    )
    // A collapsed row returns here, so nothing below is composed.
    if (!expanded.value) return

    Column(Modifier.padding(start = 56.dp, end = 16.dp, bottom = 8.dp)) {
        TrackerSyncContent(context, linkedName, tempToken, service, tokenUrl)()
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The save button shows only while no account is linked. Once the username flow emits a
        // non-blank name, both this button and the entry form give way to the connected view.
        if (linkedName.value.isBlank()) {
            // The button is disabled while isSaving is true, so a second tap cannot start a
            // parallel verify call before the first one finishes.
            TextButton(enabled = !isSaving.value, onClick = {
                isSaving.value = true
                error.value = null
                // Back on the main thread for the toast once the check is done.
                scope.launch(Dispatchers.Main) {
                    verify(tempToken.value)
                        .onSuccess { name ->
                            expanded.value = false
                            Toast.makeText(context, "Terhubung ke $service sebagai $name", Toast.LENGTH_SHORT).show()
                        }
                        .onFailure { error.value = it.message ?: "Token $service tidak valid" }
                    // Runs after either the success or the failure branch, so the button becomes
                    // usable again for another try.
                    isSaving.value = false
                }
            }) { Text(if (isSaving.value) "Memeriksa..." else "Simpan") }
        }
    }
}
