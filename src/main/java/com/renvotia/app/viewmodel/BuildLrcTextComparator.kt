/*
 * Orders lyric lines by ascending timeMs, and lines with equal times compare as equal.
 */
package com.renvotia.app.viewmodel

import com.renvotia.app.data.model.LyricLine

/**
 * 按时间轴（毫秒）对 LRC 歌词行排序。
 */
internal object BuildLrcTextComparator : java.util.Comparator<LyricLine> {
    override fun compare(a: LyricLine, b: LyricLine) = kotlin.comparisons.compareValues(a.timeMs, b.timeMs)
}
