/*
 * Enriches missing covers for the hot chart in two passes. Each result is written to
 * viewModel.hotChartSongs only while the chart's current joined song keys still equal snapshotKey,
 * so a chart reloaded in the meantime is not overwritten. Any exception is logged and ends the
 * task.
 */
package com.renvotia.app.viewmodel

import android.util.Log
import com.renvotia.app.data.api.MusicApiService
import com.renvotia.app.data.model.Song
import kotlinx.coroutines.CoroutineScope

internal class LoadHotChartCoversTask(
    private val fetched: List<Song>,
    private val viewModel: MusicViewModel,
    private val snapshotKey: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Pass 1: 小批量快速补图。
            val fastPass = MusicApiService.enrichMissingSongCovers(fetched, maxSongs = 24, maxConcurrency = 12)
            // Uses the same platform:platformId:id form as HotChartSongKey, joined with |; e.g.
            // two songs give a:1:x|b:2:y.
            val currentKeyAfterFastPass = viewModel.hotChartSongs.joinToString(separator = "|") {
                "${it.platform}:${it.platformId}:${it.id}"
            }
            // Skips the write when the fast pass changed nothing.
            if (fastPass != fetched && currentKeyAfterFastPass == snapshotKey) {
                viewModel.hotChartSongs = fastPass
            }

            // Pass 2: 基于第一轮结果再补全。
            val baseList = if (fastPass.isNotEmpty()) fastPass else fetched
            val fullPass = MusicApiService.enrichMissingSongCovers(baseList, maxSongs = 120, maxConcurrency = 8)
            val currentKeyBeforeFullPass = viewModel.hotChartSongs.joinToString(separator = "|") {
                "${it.platform}:${it.platformId}:${it.id}"
            }
            // Compares against the current list rather than fastPass, so the full result can still
            // be applied even when pass 1 was skipped.
            if (fullPass != viewModel.hotChartSongs && currentKeyBeforeFullPass == snapshotKey) {
                viewModel.hotChartSongs = fullPass
            }
        } catch (e: Exception) {
            Log.w("MusicVM", "热歌榜封面补全失败", e)
        }
    }
}
