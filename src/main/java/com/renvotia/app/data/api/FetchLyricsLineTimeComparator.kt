package com.renvotia.app.data.api

import com.renvotia.app.data.model.LyricLine

/** Orders lyric lines by their timestamp. */
class FetchLyricsLineTimeComparator : Comparator<LyricLine> {
    /**
     * Ascending by timeMs. Equal times compare as 0, and sortedWith is stable, so tied lines keep
     * their input order.
     */
    override fun compare(a: LyricLine, b: LyricLine): Int =
        compareValues(a.timeMs, b.timeMs)
}
