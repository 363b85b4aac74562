/*
 * Shared loading, error and empty placeholders for list screens. ShimmerGrid fills the space with
 * pulsing poster-shaped boxes while data loads. ErrorState and EmptyState both go through the
 * private CenteredMessage, which centers an optional icon, a title, an optional subtitle and an
 * action slot in all the space it is given.
 */
package com.telriro.anindo.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Placeholder cards pulsing while a list loads, under the optional [header]. */
@Composable
fun ShimmerGrid(header: (@Composable () -> Unit)? = null) {
    // One infinite transition drives alpha from 0.3 to 0.7 over 800 ms and back, so all
    // placeholders pulse in step and a full cycle takes 1.6 s.
    val alpha by rememberInfiniteTransition(label = "shimmer").animateFloat(
        initialValue = 0.3f,
        targetValue = 0.7f,
        animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse),
        label = "shimmerAlpha",
    )
    // Adaptive columns fit as many cells at least 130 dp wide as the width allows. For example, a
    // 440 dp-wide grid gets (440 − 24 + 12) / (130 + 12), which rounds down to three columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(130.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        userScrollEnabled = false,
    ) {
        // The header spans the whole line, so it sits above the placeholders instead of taking one
        // cell.
        if (header != null) item(span = { GridItemSpan(maxLineSpan) }) { header() }
        // There are always nine boxes whatever the screen size. Scrolling is disabled, so any that
        // fall below the viewport are never seen.
        items(9) {
            // Each box is 2:3, with its width taken from the column. Alpha is read here, so the
            // boxes recompose on every frame of the pulse.
            Box(
                Modifier
                    .aspectRatio(2f / 3f)
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = alpha), RoundedCornerShape(12.dp))
            )
        }
    }
}

/** A failed load: its [message] and a button that tries again. */
@Composable
fun ErrorState(message: String, onRetry: () -> Unit) {
    // The icon and title are fixed, and only the subtitle carries the caller's message.
    CenteredMessage(icon = Icons.Filled.CloudOff, title = "Gagal Memuat", subtitle = message) {
        Button(onClick = onRetry) { Text("Coba Lagi") }
    }
}

/** Nothing to show: a [title], an optional [icon] and [subtitle], and an optional action button. */
@Composable
fun EmptyState(
    title: String,
    icon: ImageVector? = null,
    subtitle: String? = null,
    primaryActionLabel: String? = null,
    onPrimaryAction: (() -> Unit)? = null,
) {
    CenteredMessage(icon = icon, title = title, subtitle = subtitle) {
        // The button appears only when both the label and the handler are given; either one alone
        // shows nothing.
        if (primaryActionLabel != null && onPrimaryAction != null) {
            OutlinedButton(onClick = onPrimaryAction) { Text(primaryActionLabel) }
        }
    }
}

/**
 * The column has 32 dp padding and spaces its children 8 dp apart. The icon and subtitle take a
 * slot only when non-null.
 */
@Composable
private fun CenteredMessage(icon: ImageVector?, title: String, subtitle: String?, action: @Composable () -> Unit) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (icon != null) {
                Icon(icon, null, modifier = Modifier.size(48.dp), tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.6f))
            }
            Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
            if (subtitle != null) {
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
            // The action is always invoked. A slot that emits nothing adds no spacing, because
            // spacedBy only separates children that are actually laid out.
            action()
        }
    }
}
