/*
 * Draws one option row in the quality list. When selected, the row shows a 6dp primary-colored dot
 * before a bold primary-colored label. When not selected, it shows a white label of medium weight
 * and no dot.
 */
package com.telriro.anindo.ui.screens.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Holds only the selection flag and the label text, and all styling is derived from them at
 * composition.
 */
internal class QualityLabelContent(
    private val isSelected: Boolean,
    private val label: String,
) {
    /**
     * Because invoke is declared on ColumnScope, an instance can be passed where ColumnScope
     * content is expected. The receiver is not otherwise used.
     */
    @Composable operator fun ColumnScope.invoke() {
                    Row(
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // The dot is drawn only for the selected row, so that row is 12dp wider: a
                        // 6dp dot plus one 6dp gap before the label.
                        if (isSelected) {
                            Box(modifier = Modifier.size(6.dp).background(MaterialTheme.colorScheme.primary, CircleShape))
                        }
                        // Color and weight both follow isSelected, so the dot and the label always
                        // change together.
                        Text(
                            text = label,
                            color = if (isSelected) MaterialTheme.colorScheme.primary else Color.White,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                        )
                    }
    }
}
