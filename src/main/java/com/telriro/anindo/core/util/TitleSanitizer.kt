package com.telriro.anindo.core.util

import com.telriro.anindo.core.model.Anime

/**
 * TitleSanitizer - Utility pembersihan, normalisasi, dan pencocokan similaritas judul anime.
 */
object TitleSanitizer {

    // Prefix tontonan anime di Indonesia
    private val LEADING_PREFIX_REGEX = Regex("(?i)^\\s*(nonton\\s+(film|series|serial|anime|movie|drakor)\\s+|nonton\\s+)")
    /**
     * The match runs to the end of the string, so everything after "sub indo", a status tag or a
     * standalone "jf"/"semi" is dropped. For example, "Naruto Sub Indo Episode 5" becomes
     * "Naruto".
     */
    private val TRAILING_SUFFIX_REGEX = Regex("(?i)\\s*(sub\\s*indo.*|subtitle\\s*indonesia.*|\\(ongoing\\)|\\[ongoing\\]|\\(tamat\\)|\\[completed\\]|\\bjf\\b|\\bsemi\\b).*$")
    private val PAREN_YEAR_REGEX = Regex("\\((19\\d{2}|20\\d{2})\\)")
    private val TRAILING_YEAR_REGEX = Regex("\\s+\\b(19\\d{2}|20\\d{2})\\b$")
    
    // Nama compound yang terpisah seperti "Spider Man" / "Spider-Man"
    private val COMPOUND_NAME_REGEX = Regex("(?i)\\b(spider|iron|ant|bat|super|aqua|x|pac|he|dead)[\\s\\-]+man\\b")
    
    private val NON_ALPHANUMERIC_REGEX = Regex("[^a-z0-9\\s]")
    private val WHITESPACE_REGEX = Regex("\\s+")

    private val STOP_WORDS = setOf("the", "a", "an", "of", "in", "and", "to", "for", "part", "movie", "film", "season", "sub", "indo", "nonton")

    data class CleanResult(
        val title: String,
        val extractedYear: String?
    )

    /**
     * Membersihkan judul mentah (Raw) dan mengekstrak tahun jika tersedia.
     */
    fun clean(raw: String): CleanResult {
        val original = raw.trim()
        if (original.isEmpty()) return CleanResult("", null)

        // 1. Hapus awalan klise (Nonton Film, Nonton Series, Nonton)
        var title = LEADING_PREFIX_REGEX.replace(original, "").trim()

        // 2. Hapus akhiran klise (Sub Indo..., (Ongoing), [Ongoing], (Tamat), [Completed], dll)
        title = TRAILING_SUFFIX_REGEX.replace(title, "").trim()

        // 3. Ekstrak tahun dalam kurung (2024) atau mengambang di akhir
        var year: String? = null
        // A year in parentheses wins. A bare trailing year is only checked when none is found.
        // Every parenthesised year is removed, but only the first is kept.
        val parenMatch = PAREN_YEAR_REGEX.find(title)
        if (parenMatch != null) {
            year = parenMatch.groupValues[1]
            title = PAREN_YEAR_REGEX.replace(title, "").trim()
        } else {
            val trailingMatch = TRAILING_YEAR_REGEX.find(title)
            if (trailingMatch != null) {
                year = trailingMatch.groupValues[1]
                // The \s+ needs a space before the year, so a title that is only a year stays
                // whole.
                title = title.substring(0, trailingMatch.range.first).trim()
            }
        }

        // 4. Sisa tanda hubung atau titik dua di belakang
        title = title.replace(Regex("\\s*[-–—:]\\s*$"), "").trim()
        title = title.replace(WHITESPACE_REGEX, " ").trim()

        // If cleaning empties the title, the trimmed raw input is returned, so non-empty input
        // never yields an empty title. A year found along the way is still reported.
        return if (title.isBlank()) {
            CleanResult(original, year) // Fallback ke judul asli jika bersih total
        } else {
            CleanResult(title, year)
        }
    }

    /**
     * Kembalikan judul yang sudah di-cleaning saja.
     */
    fun cleanTitle(raw: String): String {
        return clean(raw).title
    }

    /**
     * Normalisasi judul menjadi kunci slug untuk matching sangat longgar.
     * Contoh: "Batman Begins" dan "Batman - Begins" akan menjadi "batman begins"
     */
    fun normalizeKey(title: String): String {
        // The key is built from the cleaned title, so prefixes, suffixes and years never affect
        // matching.
        var key = cleanTitle(title).lowercase()
        
        // Gabungkan nama compound seperti spider man / spider-man -> spiderman
        key = key.replace(COMPOUND_NAME_REGEX) { match ->
            "${match.groupValues[1]}man"
        }
        
        // Hapus karakter non-alfanumerik (tanda baca, Roman Numeral tetap terjaga hurufnya)
        key = key.replace(NON_ALPHANUMERIC_REGEX, " ")
        // The key holds only lowercase ASCII letters, digits and single spaces. "Spider-Man: No
        // Way Home" becomes "spiderman no way home".
        key = key.replace(WHITESPACE_REGEX, " ").trim()
        return key
    }

    /**
     * Hitung kemiripan judul (Jaccard Similarity) menggunakan token setelah stop words.
     */
    fun similarityScore(title1: String, title2: String): Double {
        val key1 = normalizeKey(title1)
        val key2 = normalizeKey(title2)
        if (key1.isBlank() || key2.isBlank()) return 0.0
        // Identical keys score 1.0 even when every token is a stop word.
        if (key1 == key2) return 1.0

        // Tokens are sets, so a repeated word counts once. {attack,on,titan,2} against
        // {attack,on,titan} scores 3/4 = 0.75.
        val tokens1 = key1.split(" ").filter { it.isNotBlank() && !STOP_WORDS.contains(it) }.toSet()
        val tokens2 = key2.split(" ").filter { it.isNotBlank() && !STOP_WORDS.contains(it) }.toSet()
        
        if (tokens1.isEmpty() || tokens2.isEmpty()) {
            return if (key1 == key2) 1.0 else 0.0
        }

        val intersection = tokens1.intersect(tokens2).size.toDouble()
        val union = tokens1.union(tokens2).size.toDouble()
        return if (union > 0.0) intersection / union else 0.0
    }

    /**
     * Cek apakah judul adalah sebuah match yang sama berdasarkan key atau threshold similaritas.
     */
    fun isSimilarMatch(queryTitle: String, candidateTitle: String, threshold: Double = 0.45): Boolean {
        val key1 = normalizeKey(queryTitle)
        val key2 = normalizeKey(candidateTitle)
        if (key1.isBlank() || key2.isBlank()) return false
        if (key1 == key2) return true

        return similarityScore(queryTitle, candidateTitle) >= threshold
    }

    /**
     * Cari kandidat anime terbaik dari list berdasarkan judul pencarian.
     */
    fun bestMatch(
        queryTitle: String,
        candidates: List<Anime>,
        threshold: Double = 0.45
    ): Anime? {
        // The query is cleaned here and again inside normalizeKey. The result is null for an empty
        // list or when no score reaches the threshold. On a tie, the earlier candidate is kept.
        val query = cleanTitle(queryTitle)
        return candidates
            .map { anime -> anime to similarityScore(query, anime.title) }
            .filter { it.second >= threshold }
            .maxByOrNull { it.second }
            ?.first
    }
}
