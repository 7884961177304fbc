package com.renvotia.app.data.model

/** 一首歌：在线搜索、榜单、歌单、下载与播放共用 */
data class Song(
    val id: Long = 0L,
    val title: String = "",
    val artist: String = "",
    val album: String = "",
    val duration: Long = 0L,
    val coverUrl: String = "",
    val artistUrl: String = "",
    val platform: String = "",
    val platformId: String = "",
    val directUrl: String = "",
    val lrcText: String = "",
    val lxPluginId: String = ""
)
