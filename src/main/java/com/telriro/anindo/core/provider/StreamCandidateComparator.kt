/*
 * Orders stream candidates by a preference rank taken from their server names.
 */
package com.telriro.anindo.core.provider

import com.telriro.anindo.core.model.StreamCandidate

class StreamCandidateComparator : Comparator<StreamCandidate> {
    override fun compare(a: StreamCandidate, b: StreamCandidate): Int {
        // Lower rank sorts first
        fun rank(name: String): Int {
            val lower = name.lowercase()
            return when {
                // Checks run from top to bottom, so a name holding both 720p and 1080p ranks 0.
                // "Filedon 1080p" ranks 1 and sorts before "Pixeldrain" at 7.
                lower.contains("filedon") && lower.contains("720p") -> 0
                lower.contains("filedon") && lower.contains("1080p") -> 1
                lower.contains("filedon") && lower.contains("480p") -> 2
                lower.contains("filedon") -> 3
                lower.contains("odcloud") -> 4
                lower.contains("yourupload") -> 5
                lower.contains("mirror") -> 6
                lower.contains("pixeldrain") -> 7
                else -> 8
            }
        }
        // Names that match none of the hosts rank 8, and equal ranks compare as 0.
        return rank(a.server).compareTo(rank(b.server))
    }
}
