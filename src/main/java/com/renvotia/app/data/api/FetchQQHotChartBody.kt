/*
 * Fetches the QQ hot chart from the configured server for `MusicApiService.fetchQQHotChart` and
 * passes `num` as the requested count. A missing server response parses to an empty list, and any
 * exception is logged and also gives an empty list.
 */
package com.renvotia.app.data.api

import android.util.Log
import com.renvotia.app.data.model.Song
import kotlinx.coroutines.CoroutineScope

/**
 * QQ热歌榜 (/api/hotchart)
 */
internal class FetchQQHotChartBody(
    private val num: Int
) : suspend (CoroutineScope) -> List<Song> {
    override suspend fun invoke(scope: CoroutineScope): List<Song> {
        return try {
            MusicApiService.parseSongArray(MusicApiService.serverGet("/api/hotchart?platform=qq&num=$num"))
        } catch (e: Exception) {
            Log.e("MusicAPI", "获取QQ热歌榜失败", e)
            emptyList()
        }
    }
}
