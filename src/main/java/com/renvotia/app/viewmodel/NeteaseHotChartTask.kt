/*
 * Suspend task run by LoadChartsConcurrentlyBody, whose result becomes risingChart; it returns
 * fetchNeteaseHotChart unchanged.
 */
package com.renvotia.app.viewmodel

import com.renvotia.app.data.api.MusicApiService
import com.renvotia.app.data.model.Song
import kotlinx.coroutines.CoroutineScope

/** 网易云热歌榜 */
internal class NeteaseHotChartTask : suspend (CoroutineScope) -> List<Song> {

    override suspend fun invoke(scope: CoroutineScope): List<Song> {
        return MusicApiService.fetchNeteaseHotChart()
    }
}
