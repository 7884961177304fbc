package com.renvotia.app.data.api

/**
 * parseYrc 解析出的单字原始结构
 */
data class RawWord(val start: Long, val dur: Long, val text: String)
