/*
 * Donation UI built from a DonationGoal: a rupiah formatter, a progress block for the goal, a
 * helper that opens the donation page in another app, and a dialog that puts them together. The
 * dialog's action buttons call onDismiss before their action, so the dialog is already closed when
 * the browser opens or the supporter wall is shown.
 */
package com.telriro.anindo.ui.components

import android.content.Context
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

/** An amount in rupiah, grouped as in Indonesia: "Rp 60.000". */
fun rupiah(amount: Double): String = "Rp " + NumberFormat.getIntegerInstance(Locale("in", "ID")).format(amount.toLong())

/** The goal's description, its progress bar, the amount collected of the target and the price of one unit. */
@Composable
fun DonationGoalProgress(goal: DonationGoal) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(goal.description, style = MaterialTheme.typography.bodySmall)
        // percentage is on a 0–100 scale, while the indicator wants a fraction, so 40 becomes 0.4
        // and fills 40% of the bar.
        LinearProgressIndicator(progress = { goal.percentage / 100f }, modifier = Modifier.fillMaxWidth())
        // rupiah drops the fraction with toLong and groups with dots. A goal with 60000.9
        // collected of 150000 at 40 percent therefore reads "Rp 60.000 dari Rp 150.000 (40%)".
        Text(
            "${rupiah(goal.currentAmount)} dari ${rupiah(goal.targetAmount)} (${goal.percentage}%)",
            style = MaterialTheme.typography.labelMedium,
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // unitIcon is passed straight to Coil as the image model and drawn 20 dp square beside
            // the unit price.
            AsyncImage(model = goal.unitIcon, contentDescription = null, modifier = Modifier.size(20.dp))
            Text("1 ${goal.unitName} = ${rupiah(goal.unitPrice)}", style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** Opens [url] (the donation page) in the browser. */
fun openDonationPage(context: Context, url: String) {
    try {
        // Any exception from startActivity is swallowed, so when no app can handle the link the
        // tap has no visible effect.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: Exception) {
        // No app can open the page
    }
}

/** The donation goal and how far it got, with the donation page and the supporter wall. */
@Composable
fun SupportDialog(trakteerGoalData: DonationGoal, onDismiss: () -> Unit, onNavigateToSupporterWall: () -> Unit) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(trakteerGoalData.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                DonationGoalProgress(trakteerGoalData)
                // The dialog closes first, then the caller navigates.
                TextButton(onClick = { onDismiss(); onNavigateToSupporterWall() }) { Text("Lihat Supporter Wall") }
            }
        },
        confirmButton = {
            Button(onClick = {
                onDismiss()
                openDonationPage(context, trakteerGoalData.trakteerUrl)
            }) { Text("Dukung Sekarang") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Tutup") } },
    )
}
