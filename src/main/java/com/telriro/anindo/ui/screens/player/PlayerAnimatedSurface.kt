/*
 * Wraps caller content in a Surface with 20 dp rounded corners, a translucent black fill and a
 * faint outline in the primary color.
 */
package com.telriro.anindo.ui.screens.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Because it is declared on AnimatedVisibilityScope, it can only be called inside
 * AnimatedVisibility content, but the body applies no enter or exit animation itself.
 */
@Composable
internal fun AnimatedVisibilityScope.PlayerAnimatedSurface(content: @Composable () -> Unit) {
    // At 0.75 alpha the black fill lets whatever lies beneath show through at a quarter strength,
    // and the border takes the theme's primary color at half opacity.
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = Color.Black.copy(alpha = 0.75f),
        border = BorderStroke(
            width = 1.dp,
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.5f)
        ),
        content = content
    )
}
