/*
 * Renders the supporter wall from three flows of SupporterViewModel: the loading flag, the
 * supporter data and an optional error message. While the data still has status "init" and a load
 * is running, only a spinner shows. After that, the list sits inside a pull-to-refresh box whose
 * indicator follows isLoading. The list stacks an optional error card with a retry button, the
 * goal card with its donation button, the supporter count, and one row per supporter. Both the
 * retry button and the pull gesture call loadSupporters.
 */
package com.telriro.anindo.ui.screens.supporter

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.telriro.anindo.core.model.Supporter
import com.telriro.anindo.ui.components.DonationGoalProgress
import com.telriro.anindo.ui.components.openDonationPage

/**
 * The supporter wall: the donation goal and how far it got, then everyone who gave, newest first.
 * Pulling down (or the notice's retry) loads the list again.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SupporterWallScreen(onBack: () -> Unit, viewModel: SupporterViewModel = viewModel()) {
    // collectAsState turns each StateFlow into Compose state, so every new value from the view
    // model redraws the screen. The by delegates read the current value.
    val isLoading by viewModel.isLoading.collectAsState()
    val data by viewModel.supporterData.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val context = LocalContext.current

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Supporter Wall") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali") }
                },
            )
        }
    ) { padding ->
        // The placeholder has nothing worth showing, so the first load is a plain spinner.
        if (isLoading && data.status == "init") {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else PullToRefreshBox(
            isRefreshing = isLoading,
            onRefresh = viewModel::loadSupporters,
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // With a null errorMessage no card is added. Otherwise the card sits first, above
                // the goal, and the data below still renders, so a failed reload leaves the
                // earlier list in view.
                errorMessage?.let { message ->
                    item {
                        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Filled.CloudOff, contentDescription = null)
                                Text(message, Modifier.weight(1f).padding(horizontal = 8.dp), style = MaterialTheme.typography.bodySmall)
                                TextButton(onClick = viewModel::loadSupporters) { Text("Coba Lagi") }
                            }
                        }
                    }
                }
                item {
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(data.goal.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                            DonationGoalProgress(data.goal)
                            // The button opens whatever page the loaded goal names in trakteerUrl,
                            // so it follows the goal rather than a fixed address.
                            Button(onClick = { openDonationPage(context, data.goal.trakteerUrl) }, Modifier.fillMaxWidth()) {
                                Text("Dukung Sekarang")
                            }
                        }
                    }
                }
                // The count comes from its own field, totalSupporters, not from supporters.size.
                item { Text("${data.totalSupporters} Pendukung", style = MaterialTheme.typography.titleSmall) }
                if (data.supporters.isEmpty()) {
                    item { Text("Belum ada pendukung.", style = MaterialTheme.typography.bodySmall) }
                }
                // Keying rows by id lets the lazy list keep each row's identity when a reload
                // changes the list. Ids must be unique, because LazyColumn throws on duplicate
                // keys.
                items(data.supporters, key = { it.id }) { SupporterRow(it) }
            }
        }
    }
}

/** One supporter: avatar, name, the units given and their message. */
@Composable
private fun SupporterRow(supporter: Supporter) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // AsyncImage from Coil loads the avatar. The surfaceVariant circle is drawn behind it, so
        // the disc stays visible while the image loads or if it fails.
        AsyncImage(
            model = supporter.avatar,
            contentDescription = null,
            modifier = Modifier.size(40.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant),
        )
        // weight(1f) gives the text column the width left after the 40 dp avatar and the 12 dp
        // gap. Long names and messages therefore wrap instead of running past the screen edge.
        Column(Modifier.weight(1f)) {
            Text(supporter.name, fontWeight = FontWeight.SemiBold)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                AsyncImage(model = supporter.unitIcon, contentDescription = null, modifier = Modifier.size(16.dp))
                Text("${supporter.quantity} ${supporter.unitName}", style = MaterialTheme.typography.labelMedium)
            }
            // A blank or whitespace-only message adds no line, so the row ends with the units.
            if (supporter.message.isNotBlank()) Text(supporter.message, style = MaterialTheme.typography.bodySmall)
        }
    }
}
