/*
 * Imports a playlist by platform and id. For "QQ音乐" and "网易云", a direct platform fetch is tried
 * first and returned if it has songs; an empty result or an exception falls through to the server.
 * The server path builds each Song from data.songs, choosing the cover from the song's own fields,
 * then the song cover cache, then the artist picture. Covers are recorded with overwrite before
 * ImportedPlaylistData is returned. A non-200 code, a missing field or an exception gives null.
 */
package com.renvotia.app.data.api

import android.util.Log
import com.renvotia.app.data.model.Song
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * 导入歌单 (/api/playlist/import)
 */
internal class FetchPlaylistImportBody(
    private val platform: String,
    private val playlistId: String
) : suspend (CoroutineScope) -> MusicApiService.ImportedPlaylistData? {
    override suspend fun invoke(scope: CoroutineScope): MusicApiService.ImportedPlaylistData? {
        // QQ音乐直接导入（不走服务器，失败自动回退到服务器）
        if (platform == "QQ音乐") {
            try {
                val directResult = MusicApiService.fetchQQPlaylistDirect(playlistId)
                if (directResult != null && directResult.songs.isNotEmpty()) {
                    Log.d("MusicAPI", "QQ音乐歌单直接导入成功: ${directResult.songs.size}首")
                    return directResult
                }
            } catch (e: Exception) {
                Log.w("MusicAPI", "QQ音乐直接导入失败，尝试服务器: ${e.message}")
            }
        }
        
        // 网易云直接导入（不走服务器，失败自动回退到服务器）
        if (platform == "网易云") {
            try {
                val directResult = MusicApiService.fetchNeteasePlaylistDirect(playlistId)
                if (directResult != null && directResult.songs.isNotEmpty()) {
                    Log.d("MusicAPI", "网易云歌单直接导入成功: ${directResult.songs.size}首")
                    return directResult
                }
            } catch (e: Exception) {
                Log.w("MusicAPI", "网易云直接导入失败，尝试服务器: ${e.message}")
            }
        }
        
        try {
            val encodedPlatform = URLEncoder.encode(platform, "UTF-8")
            val encodedId = URLEncoder.encode(playlistId, "UTF-8")
            // A null response and an empty response both end in null.
            val responseStr = MusicApiService.serverGet("/api/playlist/import?platform=$encodedPlatform&playlistId=$encodedId")
                ?: return null
            if (responseStr.isEmpty()) return null
            val response = JSONObject(responseStr)
            if (response.optInt("code", 0) != 200) {
                Log.e("MusicAPI", "导入歌单失败: ${response.optString("error", "未知错误")}")
                return null
            }
            // A missing data object or songs array gives null. An empty songs array still yields a
            // playlist with no songs.
            val data = response.optJSONObject("data") ?: return null
            val name = data.optString("name", "导入歌单")
            val cover = MusicApiService.extractPlaylistCoverUrl(data)
            val songsJson = data.optJSONArray("songs") ?: return null
            val songs = mutableListOf<Song>()
            for (i in 0 until songsJson.length()) {
                val obj = songsJson.getJSONObject(i)
                val songPlatform = obj.optString("platform", "")
                val platformId = obj.optString("platformId", "")
                val artistPic = MusicApiService.extractArtistPicUrl(obj)
                // Takes the first valid candidate: with no cover field but a cached entry, the
                // cached URL is used, and the artist picture is the last fallback.
                val songCover = MusicApiService.firstValidImageUrl(
                    MusicApiService.extractSongCoverUrl(obj),
                    MusicApiService.cachedSongCover(songPlatform, platformId),
                    artistPic
                )
                songs.add(
                    Song(
                        id = obj.optLong("id", MusicApiService.searchIdCounter.incrementAndGet()),
                        title = obj.optString("title", ""),
                        artist = obj.optString("artist", "未知"),
                        album = obj.optString("album", ""),
                        duration = obj.optLong("duration", 0),
                        coverUrl = songCover,
                        artistUrl = artistPic,
                        platform = songPlatform,
                        platformId = platformId
                    )
                )
            }
            // overwrite = true lets covers from this import replace entries already in the cache.
            MusicApiService.rememberSongCovers(songs, overwrite = true)
            return MusicApiService.ImportedPlaylistData(name, cover, songs)
        } catch (e: Exception) {
            // The failure is only logged, and the method then returns null.
            Log.e("MusicAPI", "导入歌单请求失败", e)
        }
        return null
    }
}
