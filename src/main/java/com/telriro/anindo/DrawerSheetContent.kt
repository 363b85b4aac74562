package com.telriro.anindo

import androidx.compose.runtime.Composable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Content of the navigation drawer sheet: navigation, update checks and the
 * about / support dialogs.
 */
internal class DrawerSheetContent(
    private val currentRoute: String,
    private val navController: androidx.navigation.NavHostController,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val drawerState: androidx.compose.material3.DrawerState,
    private val autoUpdateInfo: androidx.compose.runtime.MutableState<com.telriro.anindo.core.util.UpdateInfo>,
    private val drawerUpdateMessage: androidx.compose.runtime.MutableState<String?>,
    private val drawerOtaMessage: androidx.compose.runtime.MutableState<String?>,
    private val showAboutDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val showSupportDialog: androidx.compose.runtime.MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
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
        val openDrawer =
            androidx.compose.runtime.remember(scope, drawerState) {
                { scope.launch { openDrawerCoroutine(drawerState) } }
            }
        val checkForUpdates =
            androidx.compose.runtime.remember(scope) {
                {
                    // The update check runs on the IO dispatcher, off the main thread.
                    scope.launch(Dispatchers.IO) {
                        autoUpdateCheck(
                            autoUpdateInfo = autoUpdateInfo,
                            drawerUpdateMessage = drawerUpdateMessage,
                        )
                    }
                }
            }
        val checkOtaUpdates =
            androidx.compose.runtime.remember(scope) {
                {
                    scope.launch(Dispatchers.IO) {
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
                                showOtaSuccess(
                                    providers = providers,
                                    drawerOtaMessage = drawerOtaMessage,
                                )
                            }
                        } catch (e: Exception) {
                            withContext(Dispatchers.Main) {
                                showOtaError(
                                    error = e,
                                    drawerOtaMessage = drawerOtaMessage,
                                )
                            }
                        }
                    }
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
            openDrawer = openDrawer,
            checkForUpdates = checkForUpdates,
            checkOtaUpdates = checkOtaUpdates,
            showAbout = showAbout,
            showSupport = showSupport,
        )
    }
}
