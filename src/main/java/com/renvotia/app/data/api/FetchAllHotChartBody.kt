/*
 * Loads the combined hot chart and caches it under one key for five minutes. The merged endpoint
 * is tried first on the long-timeout client. If it yields no songs, four platforms are requested
 * one by one and their songs are concatenated in order. An empty result is not cached, so the next
 * call asks again.
 */
package com.renvotia.app.data.api

import android.util.Log
import com.renvotia.app.data.model.Song
import kotlinx.coroutines.CoroutineScope

internal class FetchAllHotChartBody : suspend (CoroutineScope) -> List<Song> {

    override suspend fun invoke(scope: CoroutineScope): List<Song> {
        val cacheKey = "hotchart:all"
        MusicApiService.cacheGet<List<Song>>(MusicApiService.hotChartCache, cacheKey)?.let { return it }

        // An exception from this merged request is not caught here and reaches the caller.
        val body = MusicApiService.serverGet("/api/hotchart?platform=all&num=50", MusicApiService.longClient, 2)
        val songs = MusicApiService.parseSongArray(body)
        Log.d("MusicAPI", "热歌榜(all): ${songs.size} 首")
        if (songs.isNotEmpty()) {
            MusicApiService.cacheSet(MusicApiService.hotChartCache, cacheKey, songs, 5 * 60 * 1000L)
            return songs
        }

        // 合并接口返回空时，改为各平台单独拉取保底
        Log.w("MusicAPI", "合并接口返回空，尝试各平台单独拉取")
        // The counts add up to 50 (15 + 15 + 10 + 10), matching num=50 in the merged request.
        val platforms = listOf("qq" to 15, "netease" to 15, "kugou" to 10, "kuwo" to 10)
        val combined = mutableListOf<Song>()
        for ((platform, num) in platforms) {
            // Each platform is wrapped separately, so one failure only drops that platform's
            // songs.
            try {
                val body = MusicApiService.serverGet("/api/hotchart?platform=$platform&num=$num", MusicApiService.longClient, 1)
                val songs = MusicApiService.parseSongArray(body)
                combined += songs
                Log.d("MusicAPI", "热歌榜($platform): ${songs.size} 首")
            } catch (e: Exception) {
                Log.w("MusicAPI", "热歌榜($platform) 失败: ${e.message}")
            }
        }
        if (combined.isNotEmpty()) {
            MusicApiService.cacheSet(MusicApiService.hotChartCache, cacheKey, combined, 5 * 60 * 1000L)
        } else {
            Log.w("MusicAPI", "获取热歌榜全部失败")
        }
        return combined
    }
}
