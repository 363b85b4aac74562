/*
 * Holds one href and defers its resolution to provider.resolveFiledon.
 */
package com.telriro.anindo.core.provider

internal class FiledonStreamCall(
    private val provider: OtakudesuProvider,
    private val href: String
) {
    suspend operator fun invoke() = provider.resolveFiledon(href)
}
