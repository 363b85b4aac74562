/*
 * Models an app update download as a closed set of states: idle, downloading with byte progress, a
 * finished APK file ready to install, or a failure message.
 */
package com.telriro.anindo.core.util

import java.io.File

sealed class UpdateDownloadState {
    object Idle : UpdateDownloadState()
    data class Downloading(
        val progressFraction: Float,
        val downloadedBytes: Long,
        val totalBytes: Long
    ) : UpdateDownloadState() {
        /**
         * Truncates rather than rounds, then clamps, so 0.456 shows 45 and an overshooting 1.2
         * shows 100.
         */
        val percent: Int
            get() = (progressFraction * 100).toInt().coerceIn(0, 100)
        val downloadedFormatted: String
            get() = AppUpdateManager.formatBytes(downloadedBytes)
        val totalFormatted: String
            get() = if (totalBytes > 0) AppUpdateManager.formatBytes(totalBytes) else "..."
    }
    data class ReadyToInstall(val apkFile: File) : UpdateDownloadState()
    data class Error(val message: String) : UpdateDownloadState()
}
