/*
 * Frames the player item content in a full-width rounded card with the shared card surface color
 * and a subtle border. The anime, title and the three state holders go to
 * PlayerScreenItemCardContent unchanged, so that child decides how they are shown and updated.
 */
package com.telriro.anindo.ui.screens.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.ui.theme.borderSubtle
import com.telriro.anindo.ui.theme.surfaceCard

/**
 * Lazy-list item body that frames PlayerScreenItemCardContent in a card. It passes the state
 * holders through without reading them, so it never reads their values itself.
 */
@Composable
internal fun PlayerScreenItemCard(
    activeAnime: Anime?,
    effectiveAnimeTitle: String,
    currentEpTitleState: MutableState<String>,
    hasStartedPlaybackState: MutableState<Boolean>,
    queueEpisodesState: State<List<Episode>>
) {
        // The 16dp corners, surfaceCard container and 1dp borderSubtle stroke are the same as on
        // the synopsis card, so both cards on the player screen look alike.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = surfaceCard)
        , border = BorderStroke(1.dp, borderSubtle)) {
                // Passing the holders rather than their values means a change to them does not
                // recompose this card, only the scopes that read them.
                PlayerScreenItemCardContent(
                    activeAnime = activeAnime,
                    effectiveAnimeTitle = effectiveAnimeTitle,
                    currentEpTitleState = currentEpTitleState,
                    hasStartedPlaybackState = hasStartedPlaybackState,
                    queueEpisodesState = queueEpisodesState
                )
            }
}
