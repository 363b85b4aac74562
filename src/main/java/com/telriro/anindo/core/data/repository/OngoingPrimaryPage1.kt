/*
 * Loads page 1 of ongoing anime from the primary provider.
 */
package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.provider.BaseProvider

internal class OngoingPrimaryPage1(
    private val primary: BaseProvider,
) {
    suspend operator fun invoke(): List<Anime> = try {
        primary.getOngoing(1)
    } catch (e: Exception) {
        // Any exception from the fetch yields an empty list rather than propagating.
        emptyList()
    }
}
