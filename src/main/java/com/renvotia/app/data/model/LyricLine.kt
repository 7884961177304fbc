package com.renvotia.app.data.model

/** 一行歌词：时间戳、原文、翻译（ttext）与逐字时间 */
data class LyricLine(
    val timeMs: Long,
    val text: String,
    val ttext: String = "",
    val words: List<LyricWord> = emptyList()
)
