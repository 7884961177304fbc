/*
 * Requests the Kuwo hot chart from the server and parses its songs. Any exception is logged and
 * becomes an empty list; nothing is cached.
 */
package com.renvotia.app.data.api

import android.util.Log
import com.renvotia.app.data.model.Song
import kotlinx.coroutines.CoroutineScope

internal class FetchKuwoHotChartBody : suspend (CoroutineScope) -> List<Song> {

    override suspend fun invoke(scope: CoroutineScope): List<Song> = try {
        val body = MusicApiService.serverGet("/api/hotchart?platform=kuwo")
        MusicApiService.parseSongArray(body)
    } catch (e: Exception) {
        Log.e("MusicAPI", "获取酷我热歌榜失败", e)
        emptyList()
    }
}
