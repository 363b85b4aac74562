/*
 * Draws a bookmark icon inside a row: a filled glyph tinted with the theme's primary color when
 * the state is true, otherwise an outlined glyph tinted onSurface.
 */
package com.telriro.anindo.ui.screens.details

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * It takes the State itself and reads its value here, so this composable recomposes when the flag
 * changes.
 */
@Composable
internal fun RowScope.BookmarkIconContent(isBookmarked: State<Boolean>) {
    // With a null content description the icon has no accessibility label of its own.
    Icon(
        imageVector = if (isBookmarked.value) Icons.Default.Bookmark else Icons.Default.BookmarkBorder,
        contentDescription = null,
        tint = if (isBookmarked.value) MaterialTheme.colorScheme.primary
               else MaterialTheme.colorScheme.onSurface,
    )
}
