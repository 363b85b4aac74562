package com.telriro.anindo.ui.screens.details

/** Holds the data needed to play an episode on a Cast device. */
internal data class CastEpisodeData(
    val title: String,
    val streamUrl: String,
    val posterUrl: String?,
    val referer: String
)
