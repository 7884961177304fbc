/*
 * Fetches lyrics directly from the platform matched in the lowercased platform string. The
 * original LRC is parsed, and a translation is overlaid when it parses to a non-empty map.
 * Non-empty results are cached for ten minutes. Unknown platforms, blank or unparsable lyrics, and
 * exceptions all give an empty list.
 */
package com.renvotia.app.data.api

import android.util.Log
import com.renvotia.app.data.model.LyricLine
import kotlinx.coroutines.CoroutineScope

/**
 * 按平台直接获取歌词，并在有翻译时合并翻译歌词
 */
internal class FetchLyricsDirectBody(
    private val platform: String,
    private val songId: String
) : suspend (CoroutineScope) -> List<LyricLine> {

    override suspend fun invoke(scope: CoroutineScope): List<LyricLine> {
        return try {
            val cacheKey = "ld:$platform:$songId"
            MusicApiService.cacheGet(MusicApiService.lyricsCache, cacheKey)?.let { return it }

            val p = platform.lowercase()
            // The first matching branch wins: a string containing both "163" and "qq" goes to
            // NetEase. Lowercasing has no effect on the Chinese names.
            val (originalLrc, tlyric) = when {
                p.contains("网易") || p.contains("netease") || p.contains("163") || p == "wy" -> MusicApiService.fetchNeteaseLyricDirect(songId)
                p.contains("qq") || p == "tx" -> MusicApiService.fetchQQLyricDirect(songId)
                p.contains("酷狗") || p.contains("kugou") || p == "kg" || p.contains("酒狗") -> MusicApiService.fetchKugouLyricDirect(songId)
                p.contains("酷我") || p.contains("kuwo") || p == "kw" || p.contains("酒我") -> MusicApiService.fetchKuwoLyricDirect(songId)
                else -> Pair("", "")
            }

            if (originalLrc.isNotBlank()) {
                val lines = MusicApiService.parseLrc(originalLrc)
                if (lines.isNotEmpty()) {
                    // If the translation is blank or parses to nothing, the original lines are
                    // used alone.
                    val finalLines = if (tlyric.isNotBlank()) {
                        val transMap = MusicApiService.parseLrcToMap(tlyric)
                        if (transMap.isNotEmpty()) MusicApiService.mergeLyricTranslation(lines, transMap) else lines
                    } else lines
                    // 缓存 10 分钟
                    MusicApiService.cacheSet(MusicApiService.lyricsCache, cacheKey, finalLines, 600_000L)
                    return finalLines
                }
            }
            // Results with no lines are not cached, so the next call tries the platform again.
            emptyList()
        } catch (e: Exception) {
            Log.w("MusicAPI", "直接获取歌词失败($platform): ${e.message}")
            emptyList()
        }
    }
}
