/*
 * Result of an update check: a newer-release flag plus that release's tag, text and URLs.
 */
package com.telriro.anindo.core.util

data class UpdateInfo(
    val hasUpdate: Boolean,
    val latestTag: String,
    val releaseTitle: String,
    val releaseNotes: String,
    val downloadUrl: String,
    val releasePageUrl: String
)
