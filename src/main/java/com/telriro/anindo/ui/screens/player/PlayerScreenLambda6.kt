package com.telriro.anindo.ui.screens.player

import androidx.compose.runtime.Composer

/**
 * Holds every argument of playerScreenContent and passes them back when invoked with a Composer
 * and changed mask.
 */
class PlayerScreenLambda6(
    private val value0: String,
    private val value1: String,
    private val value2: String,
    private val value3: String,
    private val value4: String,
    private val value5: String,
    private val value6: String,
    private val value7: String,
    private val value8: String,
    private val autoPlay: Boolean,
    private val onPrevious: () -> Unit,
    private val onNext: () -> Unit,
    private val viewModel: PlayerViewModel,
    private val index: Int,
    private val count: Int,
    private val flags: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Arguments are positional, so their order must match playerScreenContent's parameter list
        // exactly.
        playerScreenContent(
            value0, 
            value1, 
            value2, 
            value3, 
            value4, 
            value5, 
            value6, 
            value7, 
            value8, 
            autoPlay, 
            onPrevious, 
            onNext, 
            viewModel, 
            index, 
            count, 
            flags, 
            composer, 
            changed,
        )
    }
}
