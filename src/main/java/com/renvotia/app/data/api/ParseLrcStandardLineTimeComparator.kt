/*
 * Orders lyric lines ascending by timeMs; equal times compare as equal.
 */
package com.renvotia.app.data.api

import com.renvotia.app.data.model.LyricLine

/**
 * 按时间排序标准LRC歌词行
 */
class ParseLrcStandardLineTimeComparator : Comparator<LyricLine> {
    override fun compare(a: LyricLine, b: LyricLine) = compareValues(a.timeMs, b.timeMs)
}
