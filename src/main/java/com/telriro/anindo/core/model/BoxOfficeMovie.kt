/*
 * Models a box office listing entry, parses its free-text rating, and converts it into a
 * ScheduleAnime so it can reuse schedule displays.
 */
package com.telriro.anindo.core.model

import java.util.Locale

data class BoxOfficeMovie(
    val title: String,
    val url: String,
    val category: String = "Box Office",
    val posterUrl: String? = null,
    val rating: String? = null,
    val year: String? = null,
    val quality: String? = null,
    val provider: String = "idlix"
) {
    val numericRating: Float
        get() {
            val ratingStr = rating ?: return 0f
            // Comma decimals are accepted, e.g. "7,8/10" gives 7.8. Missing or number-free ratings
            // give 0, which cleanRating turns into null.
            return ratingStr.replace(',', '.').trim().let {
                Regex("""\d+(\.\d+)?""").find(it)?.value?.toFloatOrNull() ?: 0f
            }
        }

    val cleanRating: String?
        get() {
            val num = numericRating
            return if (num > 0f) String.format(Locale.US, "%.1f", num) else null
        }

    fun isSeries(): Boolean {
        return url.contains("/serial/", ignoreCase = true) || url.contains("/series/", ignoreCase = true)
    }

    fun toScheduleMovie(categoryName: String = category): ScheduleAnime {
        return ScheduleAnime(
            title = title,
            url = url,
            day = categoryName,
            posterUrl = posterUrl,
            time = cleanRating?.let { "★ $it" } ?: year ?: quality ?: "HD",
            episode = quality ?: "HD",
            provider = provider
        )
    }
}
