/*
 * Streams a song from a URL into a file and publishes progress to the view model's downloadState.
 * The request goes through a copy of the shared OkHttp client with longer timeouts, and execute()
 * blocks the calling thread. The body is copied in 64 KB chunks, and progress is posted on the
 * main dispatcher only when the content length is known.
 */
package com.renvotia.app.viewmodel

import com.renvotia.app.data.api.MusicApiService
import com.renvotia.app.data.model.Song
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * 下载歌曲到文件，按累积字节数或时间间隔节流进度更新
 */
internal suspend fun downloadSongBody(
    url: String, headers: Map<String, String>, file: File,
    viewModel: com.renvotia.app.viewmodel.MusicViewModel, song: Song
) {
    val request = Request.Builder()
        .url(url)
        .header("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
    // Applied after the default, and header() replaces any earlier value, so a caller header can
    // override User-Agent.
    headers.forEach { (key, value) -> request.header(key, value) }

    val client = MusicApiService.sharedClient().newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    val response = client.newCall(request.build()).execute()
    // The response is closed before throwing so its connection is released.
    if (!response.isSuccessful) throw IllegalStateException("下载失败: HTTP ${response.code}").also { response.close() }
    val body = response.body ?: throw IllegalStateException("下载内容为空")
    // OkHttp returns -1 when the length is unknown, and then no progress is posted.
    val totalBytes = body.contentLength()
    var downloadedBytes = 0L

    // 更大的缓冲区 + 减少进度回调频率
    val bufferSize = 65536 // 64KB 缓冲
    val progressBatchBytes = 100 * 1024L // 每 100KB 更新一次 UI
    var lastProgressBytes = 0L
    var lastProgressTime = System.currentTimeMillis()

    FileOutputStream(file).buffered(bufferSize).use { output ->
        body.byteStream().buffered(bufferSize).use { input ->
            val buffer = ByteArray(bufferSize)
            var bytesRead: Int
            while (input.read(buffer).also { bytesRead = it } != -1) {
                output.write(buffer, 0, bytesRead)
                downloadedBytes += bytesRead

                if (totalBytes > 0) {
                    // 仅当累积数据超过阈值或时间超过 200ms 时才刷新 UI
                    val now = System.currentTimeMillis()
                    val bytesSinceLast = downloadedBytes - lastProgressBytes
                    val timeSinceLast = now - lastProgressTime

                    // With 64 KB reads, the first update comes at 131072 bytes (≥ 102400), unless
                    // 200 ms pass sooner.
                    if (bytesSinceLast >= progressBatchBytes || timeSinceLast >= 200) {
                        lastProgressBytes = downloadedBytes
                        // Clamped in case the server sends more than it declared.
                        val progress = (downloadedBytes.toFloat() / totalBytes).coerceIn(0f, 1f)
                        withContext(Dispatchers.Main) {
                            viewModel.downloadState = MusicViewModel.DownloadState.Downloading(
                                song.platformId, progress
                            )
                        }
                        // Uses the time taken before switching to Main, so the wait for Main
                        // counts toward the next interval.
                        lastProgressTime = now
                    }
                }
            }
        }
    }
    response.close()
}
