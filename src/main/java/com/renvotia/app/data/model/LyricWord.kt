package com.renvotia.app.data.model

/** 逐字歌词中的一个字 */
data class LyricWord(
    val startMs: Long,
    val durationMs: Long,
    val text: String
)
