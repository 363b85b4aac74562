/*
 * Asks for the notification posting permission through a caller-supplied launcher, and does
 * nothing on platform versions before Android 13.
 */
package com.telriro.anindo

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher

fun requestNotificationPermission(permissionLauncher: ManagedActivityResultLauncher<String, Boolean>) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
