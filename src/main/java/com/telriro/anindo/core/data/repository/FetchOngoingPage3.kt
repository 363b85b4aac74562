package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.provider.BaseProvider

/**
 * Fetch the third ongoing page. Any failure degrades to
 * an empty list.
 */
internal suspend fun fetchOngoingPage3(primary: BaseProvider): List<Anime> =
    try {
        primary.getOngoing(3)
    } catch (e: Exception) {
        // Returning empty here lets the merge keep whatever the other pages returned.
        emptyList<Anime>()
    }
