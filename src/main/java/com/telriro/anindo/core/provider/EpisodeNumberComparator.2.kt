package com.telriro.anindo.core.provider

import com.telriro.anindo.core.model.Episode

class EpisodeNumberComparator : Comparator<Episode> {
    /**
     * Ascending by epNum; equal numbers compare as zero.
     */
    override fun compare(a: Episode, b: Episode): Int = a.epNum.compareTo(b.epNum)
}
