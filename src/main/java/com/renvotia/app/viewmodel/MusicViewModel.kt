package com.renvotia.app.viewmodel

import android.app.Application
import android.os.Environment
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.renvotia.app.data.AudioTagWriter
import com.renvotia.app.data.model.Song
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class MusicViewModel(application: Application) : AndroidViewModel(application) {



    // ===== 滚动位置持久化 =====

    fun saveScrollState(key: String, index: Int, offset: Int) {
        scrollStates[key] = index to offset
        scrollStatesLive.postValue(scrollStates.toMap())
    }



    private suspend fun runDownload(qualityKey: String?, target: Song) {
        try {
            val requestedLxQuality = qualityKey?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: selectedQuality.lxKey
            val effectiveSource = effectiveLxSource(target)
            val qualityAttempts = resolvePluginQualityAttempts(target, requestedLxQuality)
            var downloadUrl = ""
            var downloadHeaders: Map<String, String> = emptyMap()
            var resolvedLxQuality = requestedLxQuality

            for ((idx, q) in qualityAttempts.withIndex()) {
                val result = try {
                    tryPluginMusicUrl(effectiveSource, target, q)
                } catch (e: Exception) {
                    null
                }
                if (result != null && result.url.isNotBlank()) {
                    downloadUrl = result.url
                    downloadHeaders = result.headers
                    resolvedLxQuality = q
                    if (idx > 0) android.util.Log.d("MusicVM", "下载品质回退: ${qualityAttempts.first()} -> $q")
                    break
                }
            }

            if (downloadUrl.isBlank()) {
                val fallbackQualities = fallbackServerQualitiesForLxKey(requestedLxQuality)
                val serverResult = fetchMusicUrlWithFallback(target, fallbackQualities)
                downloadUrl = serverResult.first.url.orEmpty()
                if (downloadUrl.isNotEmpty()) android.util.Log.d("MusicVM", "下载回退服务端API")
            }

            if (downloadUrl.isBlank()) {
                downloadState = DownloadState.Error("获取下载链接失败")
                showToast("获取下载链接失败，请稍后重试")
                return
            }

            val platformDir = target.platform.ifBlank { "其他" }
            var dir = File(downloadDir, platformDir)
            if (!dir.exists()) {
                val created = dir.mkdirs()
                if (!created) {
                    val fallbackDir = getApplication<Application>().getExternalFilesDir(Environment.DIRECTORY_MUSIC)
                        ?: getApplication<Application>().filesDir
                    dir = File(fallbackDir, platformDir)
                    if (!dir.exists()) dir.mkdirs()
                    android.util.Log.w("MusicVM", "公共目录无权限，回退到: ${dir.absolutePath}")
                    withContext(Dispatchers.Main) { actualDir(this@MusicViewModel) }
                }
            }

            val normalizedResolvedQuality = normalizeLxQualityKey(resolvedLxQuality)
            val ext = when {
                downloadUrl.contains(".flac", true) -> "flac"
                downloadUrl.contains(".m4a", true) -> "m4a"
                downloadUrl.contains(".wav", true) -> "wav"
                normalizedResolvedQuality in setOf("flac", "flac24bit", "flac32bit", "hires", "master", "atmos", "atmos_plus") -> "flac"
                normalizedResolvedQuality == "wav" -> "wav"
                else -> "mp3"
            }
            val fileName = "${buildDownloadFileName(target.artist, target.title)}.$ext"
            val outputFile = File(dir, fileName)

            withContext(Dispatchers.IO) {
                downloadToFile(downloadUrl, downloadHeaders, outputFile)
            }

            try {
                val lyrics = withTimeoutOrNull(8000) { lrcText(target) } ?: ""
                val cover = if (target.coverUrl.isNotBlank()) {
                    withTimeoutOrNull(8000) { coverResult(target) }
                } else {
                    null
                }
                val coverBytes = cover?.first
                val coverMime = cover?.second ?: "image/jpeg"
                val tagMeta = AudioTagWriter.AudioMetadata(
                    title = target.title,
                    artist = target.artist,
                    album = target.album,
                    lyrics = lyrics,
                    coverImage = coverBytes,
                    coverMimeType = coverMime
                )
                withContext(Dispatchers.IO) {
                    writeAudioTags(
                        outputFile = outputFile,
                        metadata = tagMeta
                    )
                }
            } catch (e: Exception) {
                android.util.Log.w("MusicVM", "嵌入音频标签失败: ${e.message}")
            }

            val durationMs = readAudioDurationMs(outputFile.absolutePath)
            val downloadedSong = if (durationMs > 0L && target.duration <= 0L) {
                target.copy(duration = durationMs)
            } else {
                target
            }

            downloadedSongs = downloadedSongs + DownloadedSong(
                song = downloadedSong,
                filePath = outputFile.absolutePath,
                fileSize = outputFile.length(),
                platformDir = platformDir
            )
            saveDownloadedSongs()
            downloadState = DownloadState.Success(target.title)
            showToast("下载完成: ${target.title}")
        } catch (e: Exception) {
            android.util.Log.e("MusicVM", "下载歌曲失败", e)
            downloadState = DownloadState.Error("下载失败: ${e.message}")
            showToast("下载失败: ${e.message}")
        }
    }


}
