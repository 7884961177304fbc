/*
 * Resolves a play URL for one song at one quality. The MusicPlaybackGate check runs before the
 * cache, so a blocked call never returns a cached link. When blocked, the result carries the
 * reason, and the process may be ended first. Otherwise the cache is checked, then the server is
 * asked with a stream mode from RemoteConfig, and choosePlayableUrl picks between the direct and
 * raw URLs. Errors come back inside MusicUrlResult instead of being thrown.
 */
package com.renvotia.app.data.api

import android.util.Log
import com.renvotia.app.data.RemoteConfig
import com.renvotia.app.security.MusicPlaybackGate
import com.renvotia.app.security.SecurityGuard
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * 获取播放URL信息
 * @param platform 平台标识
 * @param songId 歌曲ID
 * @param quality 音质
 */
internal class FetchMusicUrlBody(
    private val platform: String,
    private val songId: String,
    private val quality: String
) : suspend (CoroutineScope) -> MusicUrlResult {

    override suspend fun invoke(scope: CoroutineScope): MusicUrlResult {
        // Quality is part of the key, so each quality of the same song has its own cache entry.
        val cacheKey = "p:$platform:$songId:$quality"
        return try {
            val playbackGate = MusicPlaybackGate.evaluate(MusicPlaybackGate.Action.FETCH_PLAY_URL)
            if (!playbackGate.allowed) {
                val reason = playbackGate.reason ?: "当前环境存在风险，已阻止获取播放链接"
                Log.w("MusicAPI", "安全策略拦截[FETCH_PLAY_URL]: $reason")
                if (playbackGate.shouldKillProcess) {
                    SecurityGuard.killProcess()
                }
                return MusicUrlResult(error = reason)
            }

            MusicApiService.cacheGet(MusicApiService.playUrlCache, cacheKey)?.let { return it }
            val encodedPlatform = java.net.URLEncoder.encode(platform, "UTF-8")
            val encodedSongId = java.net.URLEncoder.encode(songId, "UTF-8")
            val encodedQuality = java.net.URLEncoder.encode(quality, "UTF-8")

            // 根据远程配置确定流模式参数
            val streamMode = RemoteConfig.getRuntimePlaybackStreamMode().trim().lowercase()
            // Normalized first, so " Proxy " becomes "proxy" and maps to "1". Blank or unknown
            // modes map to "auto".
            val streamParam = when (streamMode) {
                "direct", "0" -> "0"
                "stream", "proxy", "1" -> "1"
                else -> "auto"
            }

            val response = MusicApiService.serverGet("/api/playurl?platform=$encodedPlatform&songId=$encodedSongId&quality=$encodedQuality&stream=$streamParam")
            if (response.isNullOrEmpty()) {
                return MusicUrlResult(error = "服务器无响应")
            }

            val json = JSONObject(response)
            val code = json.optInt("code", 0)
            if (code == 200) {
                val data = json.optJSONObject("data") ?: json
                // The null defaults let choosePlayableUrl tell a missing URL field apart from a
                // present one.
                val directUrl = data.optString("directUrl", null)
                val rawUrl = data.optString("url", null)

                // 根据模式选择 URL
                val (bestUrl, isStreamUrl) = MusicApiService.choosePlayableUrl(streamParam, directUrl, rawUrl)
                // The server's error text is only reported when no URL was chosen.
                val fallbackError = data.optString("error", "").ifBlank { null }

                val result = MusicUrlResult(
                    url = bestUrl,
                    name = data.optString("name", null),
                    artist = data.optString("artist", null),
                    album = data.optString("album", null),
                    pic = data.optString("pic", null),
                    directUrl = directUrl,
                    isStream = isStreamUrl,
                    error = if (bestUrl.isNullOrEmpty()) fallbackError else null
                )
                // 仅成功结果入缓存（3 分钟）
                if (result.url != null) {
                    // Only results with a URL are cached, for three minutes, so failures are
                    // retried on the next call.
                    MusicApiService.cacheSet(MusicApiService.playUrlCache, cacheKey, result, 180_000L)
                }
                result
            } else {
                // Non-200 codes report the msg field, or a default message when msg is missing.
                MusicUrlResult(error = json.optString("msg", "获取播放链接失败"))
            }
        } catch (e: Exception) {
            Log.e("MusicAPI", "获取播放URL失败", e)
            // An exception without a message falls back to a generic network-failure text.
            MusicUrlResult(error = e.message ?: "网络请求失败")
        }
    }
}
