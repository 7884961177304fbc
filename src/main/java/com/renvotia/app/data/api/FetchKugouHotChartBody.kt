/*
 * Requests the Kugou hot chart from the server and parses its songs. Any exception is logged and
 * becomes an empty list; nothing is cached.
 */
package com.renvotia.app.data.api

import android.util.Log
import com.renvotia.app.data.model.Song
import kotlinx.coroutines.CoroutineScope

internal class FetchKugouHotChartBody : suspend (CoroutineScope) -> List<Song> {

    override suspend fun invoke(scope: CoroutineScope): List<Song> = try {
        val body = MusicApiService.serverGet("/api/hotchart?platform=kugou")
        MusicApiService.parseSongArray(body)
    } catch (e: Exception) {
        Log.e("MusicAPI", "获取酷狗热歌榜失败", e)
        emptyList()
    }
}
