/*
 * Sends a share link to the server's parse endpoint and turns the JSON reply into a Song, or null.
 * The remote feature flag is checked first. A missing or empty body, a code other than 200, or an
 * absent data object all give null. Any thrown exception is logged and also gives null.
 */
package com.renvotia.app.data.api

import android.util.Log
import com.renvotia.app.data.RemoteConfig
import com.renvotia.app.data.model.Song
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * 抖音解析 (/api/douyin/parse)
 */
internal class ParseDouyinLinkBody(
    private val shareUrl: String
) : suspend (CoroutineScope) -> Song? {
    override suspend fun invoke(scope: CoroutineScope): Song? {
        return try {
            // Skips the network call entirely while the remote flag is off.
            if (!RemoteConfig.featureDouyinParse) return null
            val body = JSONObject().apply { put("url", shareUrl) }.toString()
            val responseStr = MusicApiService.serverPost("/api/douyin/parse", body) ?: return null
            if (responseStr.isEmpty()) return null
            val response = JSONObject(responseStr)
            // A missing code reads as 0, so a reply without one is rejected.
            if (response.optInt("code", 0) != 200) return null
            val data = response.optJSONObject("data") ?: return null
            val artistPic = MusicApiService.extractArtistPicUrl(data)
            // Cover candidates are passed in this order: the extracted song cover, coverUrl, pic,
            // and the artist picture last.
            val realCoverUrl = MusicApiService.firstValidImageUrl(
                MusicApiService.extractSongCoverUrl(data),
                data.optString("coverUrl", ""),
                data.optString("pic", ""),
                artistPic
            )
            // The fallback id argument is evaluated before optLong runs, so the shared counter
            // advances on every successful parse, even when data carries its own id.
            Song(
                id = data.optLong("id", MusicApiService.searchIdCounter.incrementAndGet()),
                title = data.optString("title", "抖音音乐"),
                artist = data.optString("artist", "未知"),
                album = data.optString("album", "汽水音乐"),
                coverUrl = realCoverUrl,
                artistUrl = artistPic,
                platform = data.optString("platform", "汽水音乐"),
                directUrl = data.optString("directUrl", ""),
                lrcText = data.optString("lrcText", "")
            )
        } catch (e: Exception) {
            Log.e("MusicAPI", "抖音解析失败", e)
            null
        }
    }
}
