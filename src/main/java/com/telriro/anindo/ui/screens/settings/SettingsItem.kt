/*
 * Shared Material 3 pieces from which the settings list and its dialogs are built. They hold no
 * state: each takes the values to show and callbacks, so the caller owns the setting and decides
 * what a tap writes. Item composables such as QualityItem pass a stored value as the subtitle and
 * raise a dialog flag. The screen then shows SettingsChoiceDialog for that flag, and the pick goes
 * back through the caller's setter.
 */
package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telriro.anindo.core.branding.AppBranding
import com.telriro.anindo.core.util.UpdateChecker

/** One settings row: icon, title and the current value below it; a tap runs [onClick]. */
@Composable
internal fun SettingsItem(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The whole ListItem is the click target, and a null trailing leaves the end slot empty. The
    // icon has no content description, so screen readers skip it and read the title and subtitle.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(subtitle) },
        leadingContent = { Icon(icon, contentDescription = null) },
        trailingContent = trailing,
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/** A settings row with a switch; a tap anywhere on the row asks for the other value. */
@Composable
internal fun SettingsSwitchItem(
    icon: ImageVector,
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The Switch gets a null onCheckedChange, so it only draws the state and takes no clicks of
    // its own. The row's toggleable catches every tap, calls onCheckedChange with !checked (false
    // becomes true) and reports the whole row as one switch to accessibility services.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(subtitle) },
        leadingContent = { Icon(icon, contentDescription = null) },
        trailingContent = { Switch(checked = checked, onCheckedChange = null) },
        modifier = Modifier.toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
    )
}

/** The title above a group of settings rows. */
@Composable
internal fun SettingsSectionHeader(title: String) {
    Text(
        title,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(start = 16.dp, top = 24.dp, bottom = 4.dp),
    )
}

/** The last line of the settings list: the app, its version and its tagline. */
@Composable
internal fun SettingsFooter() {
    // The name and version tag are on the first line and the tagline is on the second, centered
    // across the full width.
    Text(
        "${AppBranding.appName} ${UpdateChecker.CURRENT_VERSION_TAG}\n${AppBranding.appTagline}",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(24.dp),
    )
}

/** A dialog that picks one of [options] (value to label); picking stores it and closes the dialog. */
@Composable
internal fun <T> SettingsChoiceDialog(
    title: String,
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                // Each option is a full-width row that is selectable as a radio button. A tap
                // stores the value with onSelect and then closes through onDismiss, so one tap
                // both picks and closes. The selection is found by equality, so a selected value
                // that is not among options leaves every button empty.
                options.forEach { (value, label) ->
                    Row(
                        Modifier.fillMaxWidth().selectable(value == selected, role = Role.RadioButton) { onSelect(value); onDismiss() },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = value == selected, onClick = null)
                        Text(label, Modifier.padding(start = 12.dp, top = 12.dp, bottom = 12.dp))
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Tutup") } },
    )
}
