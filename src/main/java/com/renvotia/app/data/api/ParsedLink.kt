/*
 * Pairs a platform with a playlist id, both required non-null strings.
 */
package com.renvotia.app.data.api

data class ParsedLink(
    val platform: String,
    val playlistId: String
)
