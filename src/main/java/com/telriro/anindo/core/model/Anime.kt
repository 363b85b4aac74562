/*
 * Holds one scraped title entry and derives display-ready values from its loosely formatted text
 * fields: id, type badge, year, rating, poster URL, status, episode counts, type, synopsis and
 * server label. Every derived value is a getter, so it is recomputed and its regexes rebuilt on
 * each access. Several getters branch on AppBranding.flavor, so the same data can display
 * differently per flavor. Series and movie detection combine type, url, title and genres because
 * any of these may be missing.
 */
package com.telriro.anindo.core.model

import com.telriro.anindo.core.branding.AppBranding
import java.util.Locale

data class Anime(
    val title: String,
    val url: String,
    val posterUrl: String? = null,
    val provider: String = "otakudesu",
    val type: String? = null,
    val status: String? = null,
    val synopsis: String? = null,
    val rating: String? = null,
    val id: String = "",
    val genres: List<String> = emptyList(),
    val year: String? = null,
    val totalEpisodes: Int = 0,
    val duration: String? = null,
    val quality: String? = null,
    val trailerUrl: String? = null
) {
    /**
     * When id is blank, the url's hashCode is used instead. It is stable for the same url string
     * but can collide and can be negative, e.g. "-12345".
     */
    val computedId: String
        get() = if (id.isBlank()) url.hashCode().toString() else id

    val isSeries: Boolean
        get() = type.equals("Series", ignoreCase = true)
                || url.contains("/serial/", ignoreCase = true)
                || url.contains("/series/", ignoreCase = true)

    /**
     * This check uses cleanTitle, so tags such as "Sub Indo" are stripped before the title is
     * searched for "(Movie)".
     */
    val isMovie: Boolean
        get() = type.equals("Movie", ignoreCase = true)
                || url.contains("/movie/", ignoreCase = true)
                || cleanTitle.contains("(Movie)", ignoreCase = true)
                || cleanTitle.contains(" The Movie", ignoreCase = true)
                || genres.any { it.equals("Movie", ignoreCase = true) }

    /**
     * For other flavors the type checks run in order, so a type like "OVA Movie" yields "MOVIE"
     * rather than "OVA".
     */
    val cleanTypeBadge: String
        get() = when (AppBranding.flavor.lowercase()) {
            "movindo" -> if (isSeries) "SERIES" else "FILM"
            "korindo" -> if (isMovie) "K-MOVIE" else "K-DRAMA"
            else -> when {
                type?.contains("Movie", ignoreCase = true) == true || isMovie -> "MOVIE"
                type?.contains("OVA", ignoreCase = true) == true -> "OVA"
                type?.contains("ONA", ignoreCase = true) == true -> "ONA"
                type?.contains("Special", ignoreCase = true) == true -> "SPECIAL"
                else -> "ANIME"
            }
        }

    /**
     * A usable year field is preferred. If it is blank, "N/A" or holds no 19xx/20xx year, the
     * first such year found in the title is used instead, e.g. year "Spring 2021" gives "2021",
     * and a null year with title "X (2019)" gives "2019".
     */
    val effectiveYear: String?
        get() = year?.trim().takeIf { !it.isNullOrBlank() && !it.equals("N/A", ignoreCase = true) }?.let { y ->
            """\b(19\d{2}|20\d{2})\b""".toRegex().find(y)?.value
        } ?: """\b(19\d{2}|20\d{2})\b""".toRegex().find(title)?.value

    /**
     * If stripping the tags leaves nothing, the trimmed original title is returned, e.g. "Naruto
     * [Batch] Sub Indo" becomes "Naruto".
     */
    val cleanTitle: String
        get() {
            return title
                .replace(Regex("""(?i)\s*(?:Subtitle\s+Indonesia|Sub\s+Indo)"""), "")
                .replace(Regex("""(?i)\s*\[(?:Batch|Ongoing|Completed|Sub\s*Indo)\]"""), "")
                .replace(Regex("""(?i)\s*\((?:Ongoing|Completed|Batch)\)"""), "")
                .replace(Regex("""(?i)^\s*Nonton\s+Anime\s*"""), "")
                .trim()
                .takeIf { it.isNotBlank() } ?: title.trim()
        }

    val cleanRating: String?
        get() {
            val cleanVal = rating?.trim() ?: return null
            // The first standalone number from 0 to 10 with up to two decimals is taken; values
            // below 1 are rejected afterwards. For example, "8.75/10" gives 8.75, which is
            // formatted as "8.8" with a dot because of Locale.US.
            val match = Regex("""\b([0-9](?:\.[0-9]{1,2})?|10(?:\.0)?)\b""").find(cleanVal)
            val digit = match?.value?.toFloatOrNull() ?: return null
            if (digit < 1f || digit > 10f) return null
            return String.format(Locale.US, "%.1f", digit)
        }

    /**
     * This is null whenever cleanRating is null, and otherwise equals the value rounded to one
     * decimal.
     */
    val numericRating: Float?
        get() = cleanRating?.toFloatOrNull()

    val normalizedPosterUrl: String
        get() {
            val raw = posterUrl?.trim().orEmpty()
            if (raw.isBlank() || raw.startsWith("data:", ignoreCase = true) || raw.contains("placeholder", ignoreCase = true)) return ""
            return when {
                raw.startsWith("//") -> "https:$raw"
                raw.startsWith("http://") || raw.startsWith("https://") -> raw
                raw.isBlank() -> ""
                else -> "https://$raw"
            }
        }

    val cleanStatus: String
        get() {
            val lower = (status.orEmpty().trim()).lowercase()
            // The keyword groups are checked in order, so the first match wins. Any status
            // starting with "ep", such as "Ep 12", counts as Ongoing.
            if (lower.contains("ongoing") || lower.contains("sedang tayang") || lower.contains("airing") || lower.startsWith("ep")) return "Ongoing"
            if (lower.contains("complete") || lower.contains("tamat") || lower.contains("ended") || lower.contains("selesai")) return "Completed"
            if (lower.contains("upcoming") || lower.contains("akan tayang")) return "Upcoming"
            if ((AppBranding.flavor.lowercase() == "movindo" && !isSeries) ||
                (AppBranding.flavor.lowercase() == "korindo" && isMovie)
            ) return "Full Movie"
            if (type?.contains("Movie", ignoreCase = true) == true || isMovie) return "Completed"
            // Quality or placeholder values such as "HD" or "unknown" are skipped. Any other text
            // is returned trimmed with its original case.
            if (lower.isNotBlank() && lower !in listOf("hd", "cam", "fhd", "4k", "sd", "anime", "unknown", "n/a")) {
                return status!!.trim()
            }
            // With no usable status, this returns "Full Movie" for the movindo flavor when the
            // entry is not a series, and "Ongoing" otherwise.
            return if (AppBranding.flavor.lowercase() == "movindo" && !isSeries) "Full Movie" else "Ongoing"
        }

    val episodeBadge: String?
        get() {
            val s = status.orEmpty().trim()
            // Status is searched before title, e.g. status "Episode 12" gives "Ep 12" even if the
            // title names another episode.
            val match = Regex("""(?i)(?:Episode|Ep\.?)\s*(\d+)""").find(s)
            if (match != null) return "Ep ${match.groupValues[1]}"
            
            val titleMatch = Regex("""(?i)(?:Episode|Ep\.?)\s*(\d+)""").find(title)
            if (titleMatch != null) return "Ep ${titleMatch.groupValues[1]}"
            
            return null
        }

    val totalEpisodesCount: Int
        get() {
            val s = status.orEmpty().trim()
            // Three patterns are tried in order: a label before the number in status, a number
            // before the label in status (e.g. "24 Eps"), then a label before the number in the
            // title. The result is 0 when none match.
            val match = Regex("""(?i)(?:Episode|Ep\.?)\s*(\d+)""").find(s) 
                ?: Regex("""(?i)(\d+)\s*(?:Episode|Ep\.?|Eps)""").find(s)
                ?: Regex("""(?i)(?:Episode|Ep\.?)\s*(\d+)""").find(title)
            return match?.groupValues?.get(1)?.toIntOrNull() ?: 0
        }

    val resolvedTotalEpisodes: Int
        get() = totalEpisodes.takeIf { it > 0 } ?: totalEpisodesCount

    val cleanType: String
        get() {
            val t = type.orEmpty().trim()
            return when {
                t.contains("Movie", ignoreCase = true) -> "Movie"
                t.contains("OVA", ignoreCase = true) -> "OVA"
                t.contains("ONA", ignoreCase = true) -> "ONA"
                t.contains("Special", ignoreCase = true) -> "Special"
                // Blank types and types mentioning TV, Ongoing or Completed all become "TV".
                // Unrecognised types are returned trimmed as they are.
                t.contains("TV", ignoreCase = true) || t.isBlank() || t.contains("Ongoing", ignoreCase = true) || t.contains("Completed", ignoreCase = true) -> "TV"
                else -> t
            }
        }

    val cleanSynopsis: String
        get() {
            val fallback = "Belum ada sinopsis untuk ${AppBranding.contentUnit.lowercase()} ini."
            val raw = synopsis.orEmpty().trim()
            
            // The fallback text is built from AppBranding.contentUnit and is also returned when
            // cleaning leaves nothing.
            if (raw.isBlank()) return fallback
            
            // <br> is turned into a newline before the generic tag strip, which would otherwise
            // drop it; &amp; is decoded last so "&amp;nbsp;" stays literal.
            return raw.replace(Regex("""(?i)<br\s*/?>"""), "\n")
                .replace(Regex("""<[^>]*>"""), "")
                .replace("&nbsp;", " ")
                .replace("&quot;", "\"")
                .replace("&amp;", "&")
                .replace(Regex("""(?i)\b(?:Nonton|Download)\s+(?:Anime|Drama|Film|Series)\s+.*?(?:di\s+\w+\.\w+|secara\s+gratis)"""), "")
                .trim()
                .ifBlank { fallback }
        }

    /**
     * Provider names map to three labels. Unknown providers get "Server Alpha", the same label as
     * the otakudesu group.
     */
    val safeServerName: String
        get() = when (provider.lowercase()) {
            "samehadaku", "dramaserial", "lk21" -> "Server Beta"
            "nodrakor", "nontonanime", "rebahin", "nontonanimeid" -> "Server Gamma"
            "otakudesu", "idlix", "dramaid" -> "Server Alpha"
            else -> "Server Alpha"
        }
}
