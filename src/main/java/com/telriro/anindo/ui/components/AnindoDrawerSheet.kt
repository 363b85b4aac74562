/*
 * Builds the content of the app's side navigation drawer: a header showing the name and tagline
 * from AppBranding, two groups of drawer items split by a divider, and a footer pinned to the
 * bottom. The composable keeps no state of its own. Which item is highlighted comes only from
 * comparing currentRoute with Screen routes, and the caller owns the drawer state, navigation and
 * any dialogs. Every item's click calls onCloseDrawer first, then either onNavigate with a route
 * or its own action callback.
 */
package com.telriro.anindo.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.CheckCircleOutline
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.telriro.anindo.core.branding.AppBranding
import com.telriro.anindo.ui.navigation.Screen

// ── Drawer Sheet ────────────────────────────────────────────────────────────

@Composable
fun AnindoDrawerSheet(
    currentRoute: String?,
    onNavigate: (String) -> Unit,
    onCloseDrawer: () -> Unit,
    onCheckUpdate: () -> Unit,
    onCheckOta: () -> Unit,
    onShowAbout: () -> Unit,
    onShowSupport: () -> Unit,
) {
    // Read here because LocalContext.current may only be read during composition, while the More
    // Apps click lambda that needs it runs later, outside composition.
    val context = LocalContext.current

    // Fixed at 310dp wide. ModalDrawerSheet lays its children out in a column, which is what lets
    // the Modifier.weight spacer and the align(CenterHorizontally) footer below work.
    ModalDrawerSheet(modifier = Modifier.width(310.dp)) {
        // Hero zone
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
        ) {
            // Padding sits inside the Surface, so the tinted background still spans the full width
            // while the header content is inset.
            Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 24.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A 52dp badge whose gradient is painted inside the rounded shape; the 26dp
                    // icon is centred in it.
                    Box(
                        modifier = Modifier
                            .size(52.dp)
                            .background(
                                Brush.linearGradient(listOf(Color(0xFF9B8EFF), Color(0xFF5B4FCF))),
                                RoundedCornerShape(14.dp)
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A null contentDescription makes the icon decorative, so accessibility
                        // services skip it and read only the name and tagline beside it.
                        Icon(Icons.Outlined.School, null, Modifier.size(26.dp), Color.White)
                    }
                    // Gap between the badge and the text column.
                    Spacer(Modifier.width(14.dp))
                    Column {
                        // Name and tagline both come from AppBranding, so the header changes with
                        // the branding values and no text is hard-coded here.
                        Text(AppBranding.appName, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
                        Text(
                            AppBranding.appTagline,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }

        // Separates the header from the items; the 12dp spacer gives the first item room below the
        // divider.
        HorizontalDivider()
        Spacer(Modifier.height(12.dp))

        // ── Primary navigation ──
        NavigationDrawerItem(
            label = { Text("Routine") },
            selected = currentRoute == Screen.Schedule.route,
            onClick = { onCloseDrawer(); onNavigate(Screen.Schedule.route) },
            modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
            icon = { Icon(Icons.Outlined.CalendarMonth, contentDescription = null) },
        )
        // Highlighted only when currentRoute equals the Settings route exactly. A null
        // currentRoute matches no route, so then no item is highlighted.
        NavigationDrawerItem(
            label = { Text("Settings") },
            selected = currentRoute == Screen.Settings.route,
            onClick = { onCloseDrawer(); onNavigate(Screen.Settings.route) },
            modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
            icon = { Icon(Icons.Outlined.Settings, contentDescription = null) },
        )
        // Always unselected because it starts an action instead of showing a destination. The
        // drawer is closed before onCheckOta runs, so any UI the callback opens is not left behind
        // the open sheet.
        NavigationDrawerItem(
            label = { Text("Check for OTA") },
            selected = false,
            onClick = { onCloseDrawer(); onCheckOta() },
            modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
            icon = { Icon(Icons.Outlined.SystemUpdate, contentDescription = null) },
        )
        // Same pattern as the OTA item, but it triggers onCheckUpdate.
        NavigationDrawerItem(
            label = { Text("Check for Updates") },
            selected = false,
            onClick = { onCloseDrawer(); onCheckUpdate() },
            modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
            icon = { Icon(Icons.Outlined.CheckCircleOutline, contentDescription = null) },
        )

        // Inset divider marking where the support and link group begins.
        HorizontalDivider(Modifier.padding(vertical = 12.dp, horizontal = 16.dp))

        // ── Support & links ──
        NavigationDrawerItem(
            label = { Text("Support Anindo") },
            selected = false,
            onClick = { onCloseDrawer(); onShowSupport() },
            modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
            icon = { Icon(Icons.Outlined.FavoriteBorder, contentDescription = null) },
        )
        // Unlike Support Anindo, which calls back to the caller, this item navigates to a route,
        // so it can show as selected.
        NavigationDrawerItem(
            label = { Text("Supporter Wall") },
            selected = currentRoute == Screen.SupporterWall.route,
            onClick = { onCloseDrawer(); onNavigate(Screen.SupporterWall.route) },
            modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
            icon = { Icon(Icons.Outlined.Star, contentDescription = null) },
        )
        // Opens an external page through an ACTION_VIEW intent. If no installed app can handle it,
        // startActivity throws; the catch drops that error, so the tap only closes the drawer.
        NavigationDrawerItem(
            label = { Text("More Apps") },
            selected = false,
            onClick = {
                onCloseDrawer()
                try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example"))) } catch (_: Exception) {}
            },
            modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
            icon = { Icon(Icons.Outlined.OpenInNew, contentDescription = null) },
        )
        // Closes the drawer, then hands control to onShowAbout. What it shows is up to the caller.
        NavigationDrawerItem(
            label = { Text("About") },
            selected = false,
            onClick = { onCloseDrawer(); onShowAbout() },
            modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
            icon = { Icon(Icons.Outlined.Info, contentDescription = null) },
        )

        // Fills whatever vertical space the items leave, so the footer sits at the bottom of the
        // sheet. If the items use up the full height, the spacer gets zero height.
        Spacer(Modifier.weight(1f))

        // Footer
        Text(
            text = "${AppBranding.appName} • CC BY-NC-SA 4.0",
            modifier = Modifier.padding(20.dp).align(Alignment.CenterHorizontally),
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
