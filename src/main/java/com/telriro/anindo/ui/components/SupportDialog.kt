package com.telriro.anindo.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.telriro.anindo.core.model.DonationGoal
import java.text.NumberFormat
import java.util.Locale

/** The donation goal and how far it got, with the donation page and the supporter wall. */
@Composable
fun SupportDialog(trakteerGoalData: DonationGoal, onDismiss: () -> Unit, onNavigateToSupporterWall: () -> Unit) {
    val context = LocalContext.current
    val rupiah = { amount: Double -> "Rp " + NumberFormat.getIntegerInstance(Locale("in", "ID")).format(amount.toLong()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(trakteerGoalData.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(trakteerGoalData.description, style = MaterialTheme.typography.bodySmall)
                LinearProgressIndicator(progress = { trakteerGoalData.percentage / 100f }, modifier = Modifier.fillMaxWidth())
                Text(
                    "${rupiah(trakteerGoalData.currentAmount)} dari ${rupiah(trakteerGoalData.targetAmount)} (${trakteerGoalData.percentage}%)",
                    style = MaterialTheme.typography.labelMedium,
                )
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    AsyncImage(model = trakteerGoalData.unitIcon, contentDescription = null, modifier = Modifier.size(20.dp))
                    Text("1 ${trakteerGoalData.unitName} = ${rupiah(trakteerGoalData.unitPrice)}", style = MaterialTheme.typography.labelMedium)
                }
                TextButton(onClick = { onDismiss(); onNavigateToSupporterWall() }) { Text("Lihat Supporter Wall") }
            }
        },
        confirmButton = {
            Button(onClick = {
                onDismiss()
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(trakteerGoalData.trakteerUrl)))
                } catch (_: Exception) {
                    // No app can open the page
                }
            }) { Text("Dukung Sekarang") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Tutup") } },
    )
}
