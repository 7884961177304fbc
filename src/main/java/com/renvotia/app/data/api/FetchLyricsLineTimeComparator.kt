package com.renvotia.app.data.api

import com.renvotia.app.data.model.LyricLine

/** Orders lyric lines by their timestamp. */
class FetchLyricsLineTimeComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as LyricLine).timeMs, (b as LyricLine).timeMs)
}
