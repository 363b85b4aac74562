package com.telriro.anindo.core.model

/**
 * Model untuk Episode Anime
 */
data class Episode(
    val title: String,
    val epNum: Float = 0f,
    val url: String,
    val skipInterval: MediaSkipInterval? = null
)
