package com.telriro.anindo.core.model

/**
 * Anime is the same type as Movie, not a separate model.
 */
typealias Anime = Movie
