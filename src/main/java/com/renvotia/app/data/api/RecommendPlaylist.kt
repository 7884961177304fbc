/*
 * One recommended playlist: name, cover, play count, plus platform and playlist id.
 */
package com.renvotia.app.data.api

data class RecommendPlaylist(
    val name: String,
    val coverUrl: String,
    val playCount: Long,
    val platform: String,
    val playlistId: String
)
