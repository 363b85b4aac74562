/*
 * Sorts episodes in ascending order of epNum, using compareValues.
 */
package com.telriro.anindo.core.provider

import com.telriro.anindo.core.model.Episode

class EpisodeNumberComparator : Comparator<Episode> {
    override fun compare(a: Episode, b: Episode): Int = compareValues(a.epNum, b.epNum)
}
