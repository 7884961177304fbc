/*
 * Pairs a music URL with request headers, which default to none.
 */
package com.renvotia.app.data.lx

data class LxMusicUrlResult(
    val url: String,
    val headers: Map<String, String> = emptyMap()
)
