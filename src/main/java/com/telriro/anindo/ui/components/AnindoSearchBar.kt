/*
 * A stateless one-line search field. The caller owns the query string and gets every edit through
 * onQueryChange, so the field only ever shows what the caller passes back in.
 */
package com.telriro.anindo.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A one-line search field; the clear button empties the query. */
@Composable
fun AnindoSearchBar(query: String, onQueryChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier,
        placeholder = { Text(placeholder) },
        leadingIcon = { Icon(Icons.Filled.Search, null) },
        trailingIcon = {
            if (query.isNotEmpty()) {
                // Clearing uses the same callback as typing, so the caller just sees an empty
                // query. The button exists only while the query is non-empty, so it disappears as
                // soon as the clear is applied.
                IconButton(onClick = { onQueryChange("") }) { Icon(Icons.Filled.Close, "Hapus") }
            }
        },
        singleLine = true,
        shape = RoundedCornerShape(24.dp),
    )
}
