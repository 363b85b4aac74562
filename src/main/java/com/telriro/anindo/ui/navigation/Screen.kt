/*
 * A route table for navigation. Each destination is a data object carrying the pattern it is
 * registered under, and the two that take arguments add a createRoute that fills that pattern
 * through the shared fill helper. NavHost registers the patterns and callers navigate to the
 * filled strings, so a destination matches only when both use the same argument names.
 */
package com.telriro.anindo.ui.navigation

import android.net.Uri

/**
 * The app's destinations. [route] is the pattern a destination is registered under; routes with
 * arguments are built by their createRoute, which URL-encodes each value (they are often URLs).
 */
sealed class Screen(val route: String) {
    data object Ongoing : Screen("ongoing")
    data object Explore : Screen("explore")
    data object Library : Screen("library")
    data object Schedule : Screen("schedule")
    data object Settings : Screen("settings")
    data object SupporterWall : Screen("supporter_wall")

    /**
     * All five arguments are query parameters. createRoute always writes every one of them, empty
     * strings included.
     */
    data object Details : Screen("details?animeUrl={animeUrl}&animeId={animeId}&title={title}&posterUrl={posterUrl}&providerName={providerName}") {
        /**
         * fill replaces each {name} in turn with Uri.encode(value). A title of "A&B" becomes
         * A%26B, so it cannot be read as an extra query parameter.
         */
        fun createRoute(animeUrl: String, animeId: String, title: String, posterUrl: String, providerName: String): String =
            fill("animeUrl" to animeUrl, "animeId" to animeId, "title" to title, "posterUrl" to posterUrl, "providerName" to providerName)
    }

    /** Every player route starts with "player/"; the app shows it without the bottom bar and drawer. */
    data object Player : Screen(
        "player/watch?episodeUrl={episodeUrl}&episodeTitle={episodeTitle}&animeId={animeId}&cleanAnimeTitle={cleanAnimeTitle}" +
            "&normalizedPosterUrl={normalizedPosterUrl}&animeUrl={animeUrl}&providerNameHint={providerNameHint}&contextUrl={contextUrl}"
    ) {
        /**
         * Only episodeUrl and episodeTitle are required. createRoute(url, title) yields a route
         * whose other six parameters are present but empty.
         */
        fun createRoute(
            episodeUrl: String,
            episodeTitle: String,
            animeId: String = "",
            cleanAnimeTitle: String = "",
            normalizedPosterUrl: String = "",
            animeUrl: String = "",
            providerNameHint: String = "",
            contextUrl: String = "",
        ): String = fill(
            "episodeUrl" to episodeUrl, "episodeTitle" to episodeTitle, "animeId" to animeId,
            "cleanAnimeTitle" to cleanAnimeTitle, "normalizedPosterUrl" to normalizedPosterUrl, "animeUrl" to animeUrl,
            "providerNameHint" to providerNameHint, "contextUrl" to contextUrl,
        )
    }

    /** [route] with each {name} replaced by its URL-encoded value. */
    protected fun fill(vararg args: Pair<String, String>): String =
        args.fold(route) { built, (name, value) -> built.replace("{$name}", Uri.encode(value)) }
}
