/*
 * Fills in missing song covers for the externally viewed playlist in two passes: a quick pass
 * (maxSongs 24, concurrency 12), then a fuller pass (maxSongs 160, concurrency 10) over the quick
 * pass's output. After each pass publishIfLatest applies the songs only while requestToken still
 * equals externalViewRequestToken, so results from an older request do not replace a newer
 * playlist. Any exception ends both passes and is only logged.
 */
package com.renvotia.app.viewmodel

import android.util.Log
import com.renvotia.app.data.api.MusicApiService
import com.renvotia.app.data.model.Song
import kotlinx.coroutines.CoroutineScope

internal class LoadExternalPlaylistCoversTask(
    private val initialSongs: List<Song>,
    private val requestToken: Long,
    private val viewModel: MusicViewModel
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val fastPass = MusicApiService.enrichMissingSongCovers(initialSongs, maxSongs = 24, maxConcurrency = 12)
            viewModel.publishIfLatest(requestToken, fastPass)

            val fullPass = MusicApiService.enrichMissingSongCovers(fastPass, maxSongs = 160, maxConcurrency = 10)
            viewModel.publishIfLatest(requestToken, fullPass)
        } catch (e: Exception) {
            Log.w("MusicVM", "外部歌单歌曲补图失败", e)
        }
    }

    // Only applies the songs if no newer request has replaced this one.
    private fun MusicViewModel.publishIfLatest(requestToken: Long, enrichedSongs: List<Song>) {
        if (requestToken != externalViewRequestToken) return
        val currentPlaylist = externalViewPlaylist ?: return

        // Keeps an existing playlist cover; otherwise it takes the cover of the first enriched
        // song that has one, or stays empty.
        val nextCover = if (currentPlaylist.coverUrl.isBlank()) {
            enrichedSongs.firstOrNull { it.coverUrl.isNotBlank() }?.coverUrl.orEmpty()
        } else {
            currentPlaylist.coverUrl
        }

        // trackCount is reset to the size of the enriched list.
        val merged = currentPlaylist.copy(
            coverUrl = nextCover,
            trackCount = enrichedSongs.size,
            songs = enrichedSongs
        )
        // Skips the write when nothing changed, so observers see no needless update.
        if (merged != currentPlaylist) {
            externalViewPlaylist = merged
        }
    }
}
