package com.renvotia.app.data.model

/** 用户歌单 / 外部平台歌单 */
data class Playlist(
    val id: Long = 0L,
    val name: String = "",
    val songs: List<Song> = emptyList(),
    val coverUrl: String = "",
    val trackCount: Int = songs.size
)
