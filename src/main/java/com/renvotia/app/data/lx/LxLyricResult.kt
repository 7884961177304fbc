/*
 * Holds a lyric and its tlyric text, both empty by default.
 */
package com.renvotia.app.data.lx

data class LxLyricResult(
    val lyric: String = "",
    val tlyric: String = ""
)
