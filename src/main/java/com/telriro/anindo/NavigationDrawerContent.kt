/*
 * Hosts the drawer sheet and routes what it reports to the caller. The sheet receives five pieces
 * of MutableState and writes into them. A LaunchedEffect keyed on each one forwards the value
 * upward and then resets it. The About dialog is the only report kept local: the sheet sets
 * showAboutDialog, and this function draws AboutDialog until the dialog clears the flag.
 */
package com.telriro.anindo

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import com.telriro.anindo.core.branding.AppBranding
import com.telriro.anindo.core.util.UpdateChecker
import com.telriro.anindo.core.util.UpdateInfo
import kotlinx.coroutines.CoroutineScope

/**
 * The drawer: its sheet, and the About dialog the sheet opens. What the sheet's checks report is
 * handed up: an update found, the update and route sync messages, and the support dialog request.
 */
@Composable
fun NavigationDrawerContent(
    currentRoute: String?,
    navController: NavHostController,
    scope: CoroutineScope,
    drawerState: DrawerState,
    onUpdateDetailsAvailable: (UpdateInfo) -> Unit,
    onMessageAvailable: (String) -> Unit,
    onError: (String) -> Unit,
    onSupportAnindoClick: () -> Unit,
    onSupportClick: () -> Unit,
) {
    // These are the holders the sheet writes into; remember keeps them across recompositions, so a
    // value written by the sheet survives until its effect consumes it.
    val autoUpdateInfo = remember { mutableStateOf<UpdateInfo?>(null) }
    val drawerUpdateMessage = remember { mutableStateOf<String?>(null) }
    val drawerOtaMessage = remember { mutableStateOf<String?>(null) }
    val showAboutDialog = remember { mutableStateOf(false) }
    val showSupportDialog = remember { mutableStateOf(false) }

    // Each report is handed up once, then cleared so the next one is seen as new.
    LaunchedEffect(autoUpdateInfo.value) { autoUpdateInfo.value?.let { onUpdateDetailsAvailable(it); autoUpdateInfo.value = null } }
    // Update messages and route sync messages both go to onMessageAvailable. Trace: the sheet
    // writes "X", so the key changes and the effect restarts and forwards "X". It then writes
    // null, which restarts the effect once more with nothing to do.
    LaunchedEffect(drawerUpdateMessage.value) { drawerUpdateMessage.value?.let { onMessageAvailable(it); drawerUpdateMessage.value = null } }
    LaunchedEffect(drawerOtaMessage.value) { drawerOtaMessage.value?.let { onMessageAvailable(it); drawerOtaMessage.value = null } }
    // A support request is a one-shot true: it calls onSupportClick and drops back to false, so
    // this function never draws a support dialog of its own.
    LaunchedEffect(showSupportDialog.value) { if (showSupportDialog.value) { onSupportClick(); showSupportDialog.value = false } }

    DrawerSheetContent(
        currentRoute = currentRoute,
        navController = navController,
        scope = scope,
        drawerState = drawerState,
        autoUpdateInfo = autoUpdateInfo,
        drawerUpdateMessage = drawerUpdateMessage,
        drawerOtaMessage = drawerOtaMessage,
        showAboutDialog = showAboutDialog,
        showSupportDialog = showSupportDialog,
    )
    // The dialog stays in composition only while the flag is true; onDismissRequest sets it false,
    // which removes the dialog on the next recomposition.
    if (showAboutDialog.value) AboutDialog(showAboutDialog)
}

/** What the app is and its version, with a link to the developer's site. */
@Composable
private fun AboutDialog(showAboutDialog: MutableState<Boolean>) {
    // The body joins the branding description and the version tag, with a blank line between them.
    // Both buttons receive the same flag the dialog is shown by.
    AlertDialog(
        onDismissRequest = { showAboutDialog.value = false },
        title = { Text("Tentang ${AppBranding.appName}") },
        text = { Text("${AppBranding.aboutDescription}\n\nVersi ${UpdateChecker.CURRENT_VERSION_TAG}") },
        confirmButton = { VisitWebsiteButton(LocalContext.current, showAboutDialog) },
        dismissButton = { CloseAboutDialogButton(showAboutDialog) },
    )
}
