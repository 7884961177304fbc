/*
 * Orders lyric words ascending by startMs; equal starts compare as equal.
 */
package com.renvotia.app.data.api

import com.renvotia.app.data.model.LyricWord

/**
 * 按起始时间排序 YRC 逐字歌词中的字
 */
class ParseYrcWordStartComparator : Comparator<LyricWord> {
    override fun compare(a: LyricWord, b: LyricWord) = compareValues(a.startMs, b.startMs)
}
