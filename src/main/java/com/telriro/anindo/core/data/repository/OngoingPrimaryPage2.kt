/*
 * Loads page 2 of ongoing anime from the primary provider.
 */
package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.provider.BaseProvider

internal class OngoingPrimaryPage2(
    private val primary: BaseProvider,
) {
    suspend operator fun invoke(): List<Anime> = try {
        primary.getOngoing(2)
    } catch (e: Exception) {
        // A thrown exception becomes an empty list, so callers get no partial error.
        emptyList()
    }
}
