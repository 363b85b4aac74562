/*
 * Draws a horizontally scrolling row of filter chips, one per AnimeSortOrder entry, led by a sort
 * icon. The bar holds no selection state of its own: the caller passes the current order and
 * receives taps through onOrderSelected. The highlighted chip changes only after the caller passes
 * a new selectedOrder back in.
 */
package com.telriro.anindo.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.telriro.anindo.core.model.AnimeSortOrder

@Composable
fun AnimeSortBar(
    selectedOrder: AnimeSortOrder,
    onOrderSelected: (AnimeSortOrder) -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is applied before these, so outer sizing or spacing from the caller
    // wraps the scrolling area. The horizontal scroll lets the chips run past narrow screens
    // instead of being squeezed.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Sort,
            contentDescription = "Urutkan",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary
        )

        // Chips follow the declaration order of the enum entries, so adding or reordering
        // constants changes the bar directly.
        AnimeSortOrder.entries.forEach { order ->
            FilterChip(
                selected = selectedOrder == order,
                onClick = { onOrderSelected(order) },
                label = {
                    Text(
                        text = order.label,
                        style = MaterialTheme.typography.labelSmall
                    )
                },
                leadingIcon = {
                    if (selectedOrder == order) {
                        // The check mark takes precedence over the star, so a selected RATING chip
                        // shows the check.
                        Icon(
                            Icons.Default.Check,
                            null,
                            modifier = Modifier.size(14.dp)
                        )
                    } else if (order == AnimeSortOrder.RATING) {
                        // An unselected RATING chip keeps a star in a fixed colour that ignores
                        // the theme, while other unselected chips get no leading icon.
                        Icon(
                            Icons.Default.Star,
                            null,
                            modifier = Modifier.size(14.dp),
                            tint = Color(0xFFFFD700)
                        )
                    }
                }
            )
        }
    }
}
