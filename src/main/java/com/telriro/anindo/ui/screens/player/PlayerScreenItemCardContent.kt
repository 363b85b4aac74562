/*
 * Composable pieces of the player screen's info card and quality sheet.
 * PlayerScreenItemCardContent reads the caller's states on every recomposition, so the episode
 * count and the now-playing line follow queue and playback changes. QualityRowContent is not
 * composable itself. It captures its arguments and returns a ColumnScope content lambda, which the
 * sheet then places inside its own Column. The number of servers in that lambda is counted from
 * streamCandidates each time the lambda runs.
 */
package com.telriro.anindo.ui.screens.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.model.StreamCandidate
import com.telriro.anindo.ui.theme.textSecondary

/**
 * The anime's info block: title, type badge and episode count, then the episode playing once
 * playback has started.
 */
@Composable
internal fun PlayerScreenItemCardContent(
    activeAnime: Anime?,
    effectiveAnimeTitle: String,
    currentEpTitleState: MutableState<String>,
    hasStartedPlaybackState: MutableState<Boolean>,
    queueEpisodesState: State<List<Episode>>
) {
    // The 6dp spacing separates the title, the badge row and the optional now-playing line.
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(effectiveAnimeTitle, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The type badge appears only when activeAnime is non-null. The title always shows,
            // because effectiveAnimeTitle is a plain String.
            activeAnime?.let {
                Surface(shape = RoundedCornerShape(4.dp), color = MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)) { PlayerScreenTypeBadge(it) }
            }
            // The count is the size of the current queue list, so an empty queue shows "0
            // Episode".
            Text("${queueEpisodesState.value.size} Episode", color = textSecondary, style = MaterialTheme.typography.labelMedium)
        }
        // The now-playing line is hidden until playback starts, so a title that is still empty or
        // stale before that is never shown.
        if (hasStartedPlaybackState.value) {
            Text("Sedang diputar: ${currentEpTitleState.value}", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Content of one quality row of the sheet: its label (serverName, e.g. "1080p FHD") and subtitle
 * (size), and the badge (label, e.g. "FHD") with the number of servers that offer it. A row no
 * server or track offers is dimmed.
 */
internal fun QualityRowContent(
    isTargetQuality: Boolean,
    isEnabled: Boolean,
    size: String,
    serverName: String,
    label: String,
    streamCandidates: State<List<StreamCandidate>>
): @Composable ColumnScope.() -> Unit = {
    Row(
        modifier = Modifier.fillMaxWidth().padding(end = 16.dp, bottom = 8.dp).alpha(if (isEnabled) 1f else 0.4f),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the label and size column all the width the badge leaves, so the badge
        // stays at the row's end at its natural size.
        Column(modifier = Modifier.weight(1f)) {
            // Runs the content QualityLabelContent returns for this row inside this column.
            with(QualityLabelContent(isTargetQuality, serverName)) { invoke() }
            Text(size, modifier = Modifier.padding(start = 14.dp), color = textSecondary, style = MaterialTheme.typography.labelSmall)
        }
        // Only the first word of serverName is compared, for example "1080p" from "1080p FHD". If
        // two candidates give "1080p" from normalizeQuality, servers is 2.
        val servers = streamCandidates.value.count { normalizeQuality(it.quality) == serverName.substringBefore(' ') }
        Surface(shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)) {
            // With no matching server the badge shows just the label. Otherwise it reads, for
            // example, "FHD • 2 server".
            Text(
                if (servers > 0) "$label • $servers server" else label,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
