package com.telriro.anindo.core.model

/**
 * Model untuk anime dalam jadwal rilis
 */
data class ScheduleAnime(
    val title: String,
    val url: String,
    val day: String,
    val posterUrl: String? = null,
    val time: String? = null,
    val episode: String? = null,
    val provider: String = "otakudesu"
) {
    /**
     * Hilangkan kata-kata "Subtitle Indo/Sub Indonesia/Nonton Anime" di nama anime.
     * Juga menghilangkan status penayangan dalam kurung seperti " (Ongoing)", " (Tamat)", atau " (Selesai)".
     * Jika hasilnya kosong, judul asli dipakai.
     */
    val cleanTitle: String
        get() {
            var result = title

            // 1. Cabut kata-kata sampah
            result = result.replace(Regex("(?i)\\b(sub(title)?\\s*indonesia|sub\\s*indo)\\b"), "")
            // Anchored at the start and needs trailing whitespace, so "Nonton Anime" inside a
            // title stays.
            result = result.replace(Regex("(?i)^\\s*nonton\\s+anime\\s+"), "")

            // 2. Cabut status penayangan dalam kurung seperti (Ongoing), (Tamat), (Selesai)
            result = result.replace(Regex("(?i)\\s*\\((ongoing|tamat|selesai)\\)"), "")

            // For example, a title of "Sub Indo" strips to blank, so "Sub Indo" is returned
            // unchanged.
            return result.trim().ifBlank { title }
        }

    /**
     * ID stabil dari hashCode URL.
     * Ini memastikan ID yang sama muncul di semua layar selama URL tidak berubah.
     */
    val computedId: String
        get() = url.hashCode().toString()

    fun toAnime(): Anime {
        // For idlix, lk21 and rebahin in any case, the year field holds the episode text, or "HD"
        // when it is null. Other providers get "Rilis " plus the day.
        val displayMetadata =
            if (provider.lowercase() in listOf("idlix", "lk21", "rebahin")) episode ?: "HD"
            else "Rilis $day"

        return Anime(
            title = cleanTitle,
            url = url,
            posterUrl = posterUrl,
            provider = provider,
            year = displayMetadata
        )
    }
}
