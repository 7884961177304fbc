/*
 * Suspend task run by LoadChartsConcurrentlyBody; it returns the combined hot chart from
 * MusicApiService.fetchAllHotChart unchanged.
 */
package com.renvotia.app.viewmodel

import com.renvotia.app.data.api.MusicApiService
import com.renvotia.app.data.model.Song
import kotlinx.coroutines.CoroutineScope

/** 全平台热歌榜 */
internal class HotChartTask : suspend (CoroutineScope) -> List<Song> {

    override suspend fun invoke(scope: CoroutineScope): List<Song> {
        return MusicApiService.fetchAllHotChart()
    }
}
