package com.telriro.anindo.core.data.backup

/** What a restore brought back: the bookmarks and history entries added, and whether settings came with them. */
data class RestoreResult(
    val bookmarksRestored: Int,
    val historyRestored: Int,
    val preferencesRestored: Boolean
)
