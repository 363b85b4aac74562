/*
 * Builds the drawer sheet's callbacks and passes them to AnindoDrawerSheet, and defines the route
 * sync that the drawer's OTA action launches. Each callback is wrapped in remember, so the same
 * lambda survives recomposition until its keys change. The update check and the route sync run as
 * coroutines on the caller's scope and report back through the MutableState holders passed in.
 */
package com.telriro.anindo

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.telriro.anindo.core.provider.DynamicDomainResolver
import com.telriro.anindo.core.provider.DynamicScraperRules
import com.telriro.anindo.core.provider.ProviderRegistry
import com.telriro.anindo.core.util.UpdateInfo
import com.telriro.anindo.ui.components.AnindoDrawerSheet
import kotlinx.coroutines.CoroutineScope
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
    navController: NavHostController,
    scope: CoroutineScope,
    drawerState: DrawerState,
    autoUpdateInfo: MutableState<UpdateInfo?>,
    drawerUpdateMessage: MutableState<String?>,
    drawerOtaMessage: MutableState<String?>,
    showAboutDialog: MutableState<Boolean>,
    showSupportDialog: MutableState<Boolean>,
) {
    // launchSingleTop stops a second tap on the current destination from stacking another copy of
    // it on the back stack.
    val onNavigate =
        remember(navController) {
            { route: String ->
                navController.navigate(route) { launchSingleTop = true }
                Unit
            }
        }
    val closeDrawerAction: () -> Unit =
        remember(scope, drawerState) {
            { scope.launch { closeDrawer(drawerState) } }
        }
    val checkForUpdates: () -> Unit =
        remember(scope) {
            {
                // Launched on Dispatchers.IO so the update check stays off the main thread; since
                // the lambda is keyed on scope only, it keeps the state holders it first captured.
                scope.launch(Dispatchers.IO) {
                    checkUpdateAndReport(
                        autoUpdateInfo = autoUpdateInfo,
                        drawerUpdateMessage = drawerUpdateMessage,
                    )
                }
            }
        }
    val checkOtaUpdates: () -> Unit =
        remember(scope) {
            {
                // Launched on the scope's own dispatcher, because syncRoutingServers moves its
                // work to IO itself.
                scope.launch { syncRoutingServers(drawerOtaMessage) }
            }
        }
    val showAbout =
        remember {
            { showAboutDialog.value = true }
        }
    val showSupport =
        remember {
            { showSupportDialog.value = true }
        }
    AnindoDrawerSheet(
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
internal suspend fun syncRoutingServers(drawerOtaMessage: MutableState<String?>) =
    withContext(Dispatchers.IO) {
        try {
            val providers = ProviderRegistry.all()
            // Domains are re-resolved one provider at a time with force set, all before the rules
            // refresh; an empty registry skips the loop and still refreshes the rules.
            for (p in providers) {
                DynamicDomainResolver.resolve(
                    p.name,
                    force = true,
                )
            }
            DynamicScraperRules
                .refreshRules(force = true)
            // Returns to Main before reporting, since the report is given the drawerOtaMessage
            // state.
            withContext(Dispatchers.Main) {
                reportServerSync(
                    activeProviders = providers,
                    drawerOtaMessage = drawerOtaMessage,
                )
            }
        } catch (e: Exception) {
            // An exception from any provider ends the loop there, so later providers are not
            // re-resolved, the rules are not refreshed, and only the error report is made.
            withContext(Dispatchers.Main) {
                reportServerSyncError(
                    e = e,
                    drawerOtaMessage = drawerOtaMessage,
                )
            }
        }
    }
