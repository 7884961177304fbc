/*
 * Loads the server's recommended playlists and builds `RecommendPlaylist` entries from the
 * response's data array. Each cover comes from the local recommend cover cache, not from the
 * response. A null or empty body, a non-200 code, a missing data array or any thrown exception
 * each end in an empty list.
 */
package com.renvotia.app.data.api

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * 推荐歌单 (/api/recommend/playlists)
 */
internal class FetchRecommendPlaylistsBody : suspend (CoroutineScope) -> List<RecommendPlaylist> {
    override suspend fun invoke(scope: CoroutineScope): List<RecommendPlaylist> {
        return try {
            val responseStr = MusicApiService.serverGet("/api/recommend/playlists") ?: return emptyList()
            if (responseStr.isEmpty()) return emptyList()
            val response = JSONObject(responseStr)
            // A missing code field reads as 0, so it also counts as failure.
            if (response.optInt("code", 0) != 200) return emptyList()
            val dataArray = response.optJSONArray("data") ?: return emptyList()
            val playlists = mutableListOf<RecommendPlaylist>()
            for (i in 0 until dataArray.length()) {
                val obj = dataArray.getJSONObject(i)
                val p = obj.optString("platform", "")
                val pid = obj.optString("playlistId", "")
                // 推荐歌单的封面地址取自本地封面缓存
                val cachedCover = MusicApiService.cachedRecommendCover(p, pid)
                playlists.add(
                    RecommendPlaylist(
                        name = obj.optString("name", ""),
                        coverUrl = cachedCover,
                        playCount = obj.optLong("playCount", 0),
                        platform = p,
                        playlistId = pid
                    )
                )
            }
            Log.d("MusicAPI", "推荐歌单: ${playlists.size} 个(已应用本地封面缓存)")
            playlists
        } catch (e: Exception) {
            Log.e("MusicAPI", "获取推荐歌单失败", e)
            emptyList()
        }
    }
}
