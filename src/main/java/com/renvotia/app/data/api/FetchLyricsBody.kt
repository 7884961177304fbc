/*
 * Fetches one song's lyrics from the server, using the lyrics cache keyed by platform and song id.
 * The data object is read, or the root if data is absent. A non-empty lines array becomes
 * time-sorted LyricLine entries passed through synthesizeWordTimings; otherwise lrcText is parsed
 * with parseLrc. Any failure yields an empty list.
 */
package com.renvotia.app.data.api

import android.util.Log
import com.renvotia.app.data.model.LyricLine
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * 从服务端获取歌词列表
 * 优先解析服务端返回的结构化歌词行 ({timeMs, text, tText})，并用 synthesizeWordTimings 处理
 * 没有结构化数据时回退解析 lrcText
 */
internal class FetchLyricsBody(
    private val platform: String,
    private val songId: String
) : suspend (CoroutineScope) -> List<LyricLine> {

    override suspend fun invoke(scope: CoroutineScope): List<LyricLine> {
        return try {
            // The "l:" prefix keeps these entries apart from the "ld:" keys that the direct
            // fetcher stores in the same cache.
            val cacheKey = "l:$platform:$songId"
            MusicApiService.cacheGet(MusicApiService.lyricsCache, cacheKey)?.let { return it }

            val encodedPlatform = java.net.URLEncoder.encode(platform, "UTF-8")
            val encodedSongId = java.net.URLEncoder.encode(songId, "UTF-8")
            val response = MusicApiService.serverGet("/api/lyrics?platform=$encodedPlatform&songId=$encodedSongId")
            // An empty response is not cached, so a later call queries the server again.
            if (response.isNullOrEmpty()) return emptyList()

            val json = JSONObject(response)
            val data = json.optJSONObject("data") ?: json

            // 结构化歌词行
            val lines = data.optJSONArray("lines")
            if (lines != null && lines.length() > 0) {
                val result = mutableListOf<LyricLine>()
                for (i in 0 until lines.length()) {
                    val line = lines.getJSONObject(i)
                    result.add(
                        LyricLine(
                            timeMs = if (line.has("timeMs")) line.optLong("timeMs", 0L) else line.optLong("time", 0L),
                            text = line.optString("text", ""),
                            ttext = line.optString("tText", "") // 翻译歌词
                        )
                    )
                }
                // The sort is stable, so lines with equal times keep the server's order.
                val sortedResult = result.sortedWith(FetchLyricsLineTimeComparator())
                // Only the lrcText path writes to the cache, so structured lyrics are fetched
                // again on every call.
                return MusicApiService.synthesizeWordTimings(sortedResult)
            }

            // 回退：解析 lrcText
            val lrcText = data.optString("lrcText", "")
            if (lrcText.isNotEmpty()) {
                val parsed = MusicApiService.parseLrc(lrcText)
                // 缓存 10 分钟
                if (parsed.isNotEmpty()) MusicApiService.cacheSet(MusicApiService.lyricsCache, cacheKey, parsed, 600_000L)
                parsed
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e("MusicAPI", "服务端获取歌词失败", e)
            emptyList()
        }
    }
}
