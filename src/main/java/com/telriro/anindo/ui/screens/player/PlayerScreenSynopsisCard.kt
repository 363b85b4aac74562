/*
 * Shows a titled synopsis card that limits the text to three lines with an ellipsis until it is
 * expanded. For synopses over 120 characters, it adds a clickable label that flips the
 * caller-owned expanded flag. The flag is read both when choosing maxLines and when picking the
 * toggle label, so a change recomposes the card and updates the line limit and label together. The
 * flag is only changed from the toggle's click handler.
 */
package com.telriro.anindo.ui.screens.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriro.anindo.ui.theme.borderSubtle
import com.telriro.anindo.ui.theme.surfaceCard

/**
 * Synopsis card whose expanded flag is held in caller-owned state, so the flag lives with whoever
 * created the state, not with this card.
 */
@Composable
internal fun PlayerScreenSynopsisCard(
    displaySynopsis: String,
    isSynopsisExpandedState: MutableState<Boolean>
) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = surfaceCard)
        , border = BorderStroke(1.dp, borderSubtle)) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                        text = "SINOPSIS CERITA",
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall, letterSpacing = 1.sp
                    )
                    // When collapsed, maxLines is 3 and overflow adds an ellipsis. When expanded,
                    // Int.MAX_VALUE removes the limit, so the ellipsis can only appear while
                    // collapsed and the text is long enough to overflow.
                    Text(
                        text = displaySynopsis,
                        overflow = TextOverflow.Ellipsis,
                        color = Color.White.copy(alpha = 0.85f),
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = if (isSynopsisExpandedState.value) Int.MAX_VALUE else 3,
                        lineHeight = 20.sp
                    )
                    // The expand/collapse toggle is only offered for longer synopses
                    if (displaySynopsis.length > 120) {
                        // The 120 threshold counts characters, not rendered lines. A 100-character
                        // synopsis that still wraps past three lines on a narrow screen gets no
                        // toggle and stays clipped with an ellipsis.
                        Text(
                            text = if (isSynopsisExpandedState.value) "Ciutkan" else "Selengkapnya",
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelMedium,
                            modifier = Modifier.clickable {
                                // Negates the current value, so taps alternate: false becomes true
                                // and all lines show with the other label, then true becomes false
                                // and the text is clipped again.
                                isSynopsisExpandedState.value = !isSynopsisExpandedState.value
                            }.padding(vertical = 4.dp)
                        )
                    }
                }
            }
}
