package com.telriro.anindo.ui.screens.details

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.Episode
import kotlinx.coroutines.CoroutineScope

/** The page's main button: plays [resumeEp], the episode to resume or start, labelled [buttonText]. */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun ResumeButton(
    scope: CoroutineScope,
    model: DetailsViewModel,
    resumeEp: Episode,
    providerName: String,
    currentAnime: Anime,
    state: DetailsUiState.Success,
    resumeIndex: Int,
    onPlayEpisode: (String, String, String, String) -> Unit,
    context: Context,
    isResolving: MutableState<Boolean>,
    buttonText: String,
    isBookmarked: Boolean,
    castTargetData: MutableState<CastEpisodeData?>,
) {
    Button(
        onClick = remember(scope, model, resumeEp, providerName, currentAnime, state, resumeIndex, onPlayEpisode, context) {
            PlayEpisodeAction(scope, model, resumeEp, providerName, currentAnime, state, resumeIndex, onPlayEpisode, context, isResolving)
        },
        modifier = Modifier.fillMaxWidth(),
    ) { PlayButtonContent(buttonText) }
}
