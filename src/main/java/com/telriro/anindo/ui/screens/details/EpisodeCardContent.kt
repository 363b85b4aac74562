/*
 * Renders the body of one episode card as a ColumnScope extension: the episode title, two icon
 * buttons that pass the episode to episodeOpenAction and castTargetAction, a status icon, and an
 * optional watch-progress row. isCompleted drives the styling throughout. Completed episodes get a
 * dimmer normal-weight title, a check icon, a full bar and a "Selesai" label instead of the time
 * text. The card keeps no state of its own. It passes scope, context, viewModel, providerName,
 * activeAnime and castTargetData straight through to the two action helpers, and castTargetData is
 * the only mutable value it handles.
 */
package com.telriro.anindo.ui.screens.details

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriro.anindo.R
import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.Episode
import kotlinx.coroutines.CoroutineScope

/**
 * Being an extension on ColumnScope, this can only be called from inside a Column-like parent such
 * as the card container.
 */
@Composable
internal fun ColumnScope.EpisodeCardContent(
    progress: EpisodeProgressEntity?,
    isCompleted: Boolean,
    episode: Episode,
    scope: CoroutineScope,
    context: Context,
    viewModel: DetailsViewModel,
    providerName: String,
    activeAnime: Anime,
    castTargetData: MutableState<CastEpisodeData?>
) {
    // The 14.dp padding sits inside the full-width column, so the title row and progress row share
    // the same inset.
    Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Weight 1f gives the title all width left after the button row, so the icons keep
            // their size and a long title wraps instead of pushing them off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = episode.title,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = if (isCompleted) FontWeight.Normal else FontWeight.SemiBold,
                    color = if (isCompleted) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface
                )
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                // The click lambda built by episodeOpenAction is remembered and rebuilt only when
                // one of the six keys changes, so recompositions with the same episode reuse the
                // same handler.
                IconButton(onClick = remember(scope, context, viewModel, episode, providerName, activeAnime) {
                    episodeOpenAction(scope, context, viewModel, episode, providerName, activeAnime)
                }) {
                    // Color.Unspecified leaves the drawable's own colours untouched instead of
                    // tinting it with the theme colour.
                    Icon(
                        painter = painterResource(id = R.drawable.member_player_vlc),
                        contentDescription = "Open in VLC",
                        modifier = Modifier.size(18.dp),
                        tint = Color.Unspecified
                    )
                }
                // Same caching as the VLC button, with castTargetData also handed to
                // castTargetAction.
                IconButton(onClick = remember(scope, context, viewModel, episode, providerName, activeAnime) {
                    castTargetAction(scope, context, viewModel, episode, providerName, activeAnime, castTargetData)
                }) {
                    Icon(
                        painter = painterResource(id = R.drawable.member_cast_family),
                        contentDescription = "Cast to TV",
                        modifier = Modifier.size(18.dp),
                        tint = Color.Unspecified
                    )
                }

                // This status icon is a plain Icon, not a button, so it only shows state and takes
                // no clicks.
                if (isCompleted) {
                    Icon(
                        imageVector = Icons.Default.CheckCircle,
                        contentDescription = "Selesai ditonton",
                        tint = MaterialTheme.colorScheme.primary
                    )
                } else {
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = "Putar",
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
            }
        }

        // Progress tayang & durasi (jika ada)
        if (progress != null && progress.durationMs > 0) {
            // Reached only when a progress record exists and its durationMs is positive, so
            // episodes with no known length show no bar or time label.
            Spacer(modifier = Modifier.height(8.dp))
            // A completed episode always shows a full bar, whatever progressPercent was stored.
            // The indicator reads the value as a fraction of its width, so 0.4 fills 40 percent.
            val fraction = if (isCompleted) 1f else progress.progressPercent
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Weight 1f lets the bar stretch over whatever width the time label beside it does
                // not use.
                LinearProgressIndicator(
                    progress = { fraction },
                    modifier = Modifier.weight(1f).height(3.5.dp).clip(RoundedCornerShape(2.dp)),
                    color = if (isCompleted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.primary.copy(alpha = 0.85f),
                    trackColor = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
                )
                Spacer(modifier = Modifier.width(8.dp))
                // For an unfinished episode, the label shows position over duration, both
                // formatted by formatTimeMs from milliseconds.
                Text(
                    text = if (isCompleted) "Selesai" else "${formatTimeMs(progress.playbackPositionMs)} / ${formatTimeMs(progress.durationMs)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = if (isCompleted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.sp,
                    fontWeight = if (isCompleted) FontWeight.Bold else FontWeight.Normal
                )
            }
        }
    }
}
