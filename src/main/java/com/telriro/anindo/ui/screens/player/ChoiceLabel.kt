/*
 * Renders a single option label for use inside a Column, bolded when isSelected is true, with 12dp
 * padding and bodyMedium typography.
 */
package com.telriro.anindo.ui.screens.player

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.ChoiceLabel(
    isSelected: Boolean,
    label: String
) {
        // Nothing from the ColumnScope receiver is used; it only limits callers to column content.
        Text(
            text = label,
            modifier = Modifier.padding(12.dp),
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            style = MaterialTheme.typography.bodyMedium
        )
}
