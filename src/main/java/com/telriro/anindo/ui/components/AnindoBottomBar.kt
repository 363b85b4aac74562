/*
 * The bottom navigation bar for the four top-level tabs, driven by one NavHostController. The bar
 * reads the current back stack entry as Compose state, so it recomposes whenever navigation
 * changes and the highlight follows back presses and navigation started elsewhere. Each click goes
 * through the same controller, which pops to the graph's start destination before pushing the tab.
 */
package com.telriro.anindo.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.telriro.anindo.core.branding.AppBranding
import com.telriro.anindo.ui.navigation.Screen

/**
 * The top-level tabs. A tab keeps at most one entry above the home on the back stack and gets its
 * saved state back when picked again; the home tab always shows the home feed.
 */
@Composable
fun AnindoBottomBar(navController: NavHostController) {
    // currentBackStackEntryAsState turns the back stack into Compose state. Without it the
    // highlighted tab would not update when navigation happens outside this bar.
    val backStackEntry by navController.currentBackStackEntryAsState()
    // This is null while the graph has no entry yet, so no tab is selected then. Selection is an
    // exact string match, so Details, Player or Settings routes highlight no tab.
    val currentRoute = backStackEntry?.destination?.route
    val tabs: List<Triple<String, String, ImageVector>> = listOf(
        Triple(Screen.Ongoing.route, "Beranda", Icons.Filled.Home),
        Triple(Screen.Explore.route, "Jelajah", Icons.Filled.Explore),
        Triple(Screen.Schedule.route, AppBranding.scheduleNavLabel, AppBranding.scheduleNavIcon),
        Triple(Screen.Library.route, "Koleksi", Icons.Filled.VideoLibrary),
    )
    NavigationBar {
        tabs.forEach { (route, label, icon) ->
            NavigationBarItem(
                selected = currentRoute == route,
                onClick = {
                    navController.navigate(route) {
                        // Pops every entry above the start destination before the tab is pushed.
                        // For example, home → details → explore leaves home → explore, and the
                        // popped entries' state is saved.
                        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                        // Tapping the tab already on top does not push a second copy of it.
                        launchSingleTop = true
                        // The home has nothing of its own to restore: what is saved under its id is what was pushed above it.
                        restoreState = route != Screen.Ongoing.route
                    }
                },
                icon = { Icon(icon, contentDescription = null) },
                label = { Text(label) },
            )
        }
    }
}
