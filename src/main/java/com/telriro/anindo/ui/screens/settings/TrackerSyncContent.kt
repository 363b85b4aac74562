/*
 * Draws the body of one tracker's sync settings from two states the caller owns. It reads username
 * to choose between a connected summary and a token-entry form, and it writes whatever is typed
 * into tempToken. It keeps no state of its own, so each recomposition rebuilds the whole block
 * from those two states. The caller builds it, calls it with invoke() inside a composable, and
 * decides when and how the typed token is saved.
 */
package com.telriro.anindo.ui.screens.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Settings block of a tracker's sync, AniList or MyAnimeList, named by [service] and [tokenUrl].
 * The caller owns both states: it reads the connected username and holds the token typed here in
 * tempToken.
 */
internal class TrackerSyncContent(
    val context: Context,
    val username: State<String>,
    val tempToken: MutableState<String>,
    val service: String,
    val tokenUrl: String
) {
    @Composable
    operator fun invoke() {
        Column {
            // A non-blank username means an account is already connected
            if (!username.value.isBlank()) {
                Text("Status: Terhubung", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text("Akun: " + username.value)
                Spacer(Modifier.height(12.dp))
                // $service goes into the sentence exactly as the caller passed it, so a label such
                // as AniList appears word for word.
                Text("Aplikasi akan otomatis mengupdate progres anime di akun $service Anda saat menonton.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            } else {
                // Reached for an empty or whitespace-only username, which counts as not connected.
                Text("Masukkan Personal Access Token $service Anda untuk mengaktifkan sinkronisasi otomatis.", fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                // Opens the service's developer settings page with an ACTION_VIEW intent so the user
                // can create a token.
                TextButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(tokenUrl))) }) {
                    Text("Dapatkan Token di sini")
                }
                Spacer(Modifier.height(8.dp))
                // Only writes tempToken; nothing here saves or checks the token, so the
                // caller must act on its value.
                OutlinedTextField(
                    value = tempToken.value,
                    onValueChange = { tempToken.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Access Token") },
                    placeholder = { Text("Tempel token di sini") },
                    singleLine = true
                )
            }
        }
    }
}
