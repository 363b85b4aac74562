/*
 * Shows a long toast when the active network uses the cellular transport and the user's warning
 * setting is on.
 */
package com.telriro.anindo.ui.screens.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.Toast
import com.telriro.anindo.core.data.settings.SettingsManager

/** Tells the user the video plays over mobile data, when the settings' mobile-data warning is on. */
internal fun warnIfOnCellular(context: Context, settings: SettingsManager) {
    val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return
    // A missing network or missing capabilities makes this false, so no toast is shown.
    val onCellular = connectivity.getNetworkCapabilities(connectivity.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
    if (settings.warnOnCellular.value && onCellular) {
        Toast.makeText(context, "Video diputar memakai data seluler", Toast.LENGTH_LONG).show()
    }
}
