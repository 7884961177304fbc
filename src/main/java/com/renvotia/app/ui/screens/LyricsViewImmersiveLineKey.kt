package com.renvotia.app.ui.screens

import com.renvotia.app.data.model.LyricLine

/** 每行 key：索引加时间戳 */
internal class LyricsViewImmersiveLineKey(
    private val lyrics: List<LyricLine>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = "${index}_${lyrics[index].timeMs}"
}
