package com.telriro.anindo

import androidx.compose.runtime.Composable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Content of the navigation drawer sheet: navigation, update checks and the
 * about / support dialogs.
 */
@Composable
internal fun DrawerSheetContent(
    currentRoute: String?,
    navController: androidx.navigation.NavHostController,
    scope: kotlinx.coroutines.CoroutineScope,
    drawerState: androidx.compose.material3.DrawerState,
    autoUpdateInfo: androidx.compose.runtime.MutableState<com.telriro.anindo.core.util.UpdateInfo?>,
    drawerUpdateMessage: androidx.compose.runtime.MutableState<String?>,
    drawerOtaMessage: androidx.compose.runtime.MutableState<String?>,
    showAboutDialog: androidx.compose.runtime.MutableState<Boolean>,
    showSupportDialog: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Keyed on the controller, so the same lambda survives recomposition. launchSingleTop
    // stops a second copy of the current destination being pushed when its route is picked
    // again.
    val onNavigate =
        androidx.compose.runtime.remember(navController) {
            { route: String ->
                navController.navigate(route) { launchSingleTop = true }
                Unit
            }
        }
    val closeDrawerAction: () -> Unit =
        androidx.compose.runtime.remember(scope, drawerState) {
            { scope.launch { closeDrawer(drawerState) } }
        }
    val checkForUpdates: () -> Unit =
        androidx.compose.runtime.remember(scope) {
            {
                // The update check runs on the IO dispatcher, off the main thread.
                scope.launch(Dispatchers.IO) {
                    checkUpdateAndReport(
                        autoUpdateInfo = autoUpdateInfo,
                        drawerUpdateMessage = drawerUpdateMessage,
                    )
                }
            }
        }
    val checkOtaUpdates: () -> Unit =
        androidx.compose.runtime.remember(scope) {
            {
                scope.launch { syncRoutingServers(drawerOtaMessage) }
            }
        }
    // Without keys, the lambda from the first composition is kept, with the state object it
    // captured then.
    val showAbout =
        androidx.compose.runtime.remember {
            { showAboutDialog.value = true }
        }
    val showSupport =
        androidx.compose.runtime.remember {
            { showSupportDialog.value = true }
        }
    com.telriro.anindo.ui.components.AnindoDrawerSheet(
        currentRoute = currentRoute,
        onNavigate = onNavigate,
        onCloseDrawer = closeDrawerAction,
        onCheckUpdate = checkForUpdates,
        onCheckOta = checkOtaUpdates,
        onShowAbout = showAbout,
        onShowSupport = showSupport,
    )
}

/**
 * The route sync ("Check for OTA"): every provider's domain re-resolved, then the scraper rules
 * re-read, reported in [drawerOtaMessage]. The settings screen's route sync runs it too.
 */
internal suspend fun syncRoutingServers(drawerOtaMessage: androidx.compose.runtime.MutableState<String?>) =
    withContext(Dispatchers.IO) {
        // Any exception, from any provider or from the rules refresh, skips the
        // remaining steps and ends in the error message.
        try {
            val providers = com.telriro.anindo.core.provider.ProviderRegistry.all()
            for (p in providers) {
                // Every registered provider is re-resolved with force = true, one
                // after another. The rules refresh runs only after all of them
                // finish.
                com.telriro.anindo.core.provider.DynamicDomainResolver.resolve(
                    p.name,
                    force = true,
                )
            }
            com.telriro.anindo.core.provider.DynamicScraperRules
                .refreshRules(force = true)
            // The message is written on Main, after the IO work is done.
            withContext(Dispatchers.Main) {
                reportServerSync(
                    activeProviders = providers,
                    drawerOtaMessage = drawerOtaMessage,
                )
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                reportServerSyncError(
                    e = e,
                    drawerOtaMessage = drawerOtaMessage,
                )
            }
        }
    }
