/*
 * Requests the NetEase hot chart from the server and parses its songs. Any exception is logged and
 * becomes an empty list; nothing is cached here.
 */
package com.renvotia.app.data.api

import android.util.Log
import com.renvotia.app.data.model.Song
import kotlinx.coroutines.CoroutineScope

// 获取网易云热歌榜
internal class FetchNeteaseHotChartBody : suspend (CoroutineScope) -> List<Song> {

    override suspend fun invoke(scope: CoroutineScope): List<Song> {
        return try {
            MusicApiService.parseSongArray(MusicApiService.serverGet("/api/hotchart?platform=netease"))
        } catch (e: Exception) {
            Log.e("MusicAPI", "获取网易云热歌榜失败", e)
            emptyList()
        }
    }
}
