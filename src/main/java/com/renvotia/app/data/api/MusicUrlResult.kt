/*
 * Carries a resolved track's URL, metadata, stream flag or an error message; every field has a
 * default.
 */
package com.renvotia.app.data.api

data class MusicUrlResult(
    val url: String? = null,
    val name: String? = null,
    val artist: String? = null,
    val album: String? = null,
    val pic: String? = null,
    val directUrl: String? = null,
    val isStream: Boolean = false,
    val error: String? = null
)
