/*
 * Holds one href and defers its resolution to provider.resolvePixeldrain.
 */
package com.telriro.anindo.core.provider

internal class PixeldrainStreamCall(
    private val provider: OtakudesuProvider,
    private val href: String
) {
    suspend operator fun invoke() = provider.resolvePixeldrain(href)
}
