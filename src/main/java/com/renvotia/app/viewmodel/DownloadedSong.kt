package com.renvotia.app.viewmodel

import com.renvotia.app.data.model.Song

/** 已下载的歌曲：本地文件、大小与平台目录 */
data class DownloadedSong(val song: Song, val filePath: String, val fileSize: Long, val platformDir: String)
