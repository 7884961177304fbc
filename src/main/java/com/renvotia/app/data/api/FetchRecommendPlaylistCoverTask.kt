/*
 * Looks up the official cover for one recommended playlist while holding a permit from the shared
 * semaphore, so many such tasks run only as many lookups at once as the semaphore allows.
 */
package com.renvotia.app.data.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore

internal class FetchRecommendPlaylistCoverTask(
    private val semaphore: Semaphore,
    private val playlist: RecommendPlaylist,
    private val index: Int,
) : suspend (CoroutineScope) -> Triple<Int, RecommendPlaylist, String>? {

    override suspend fun invoke(scope: CoroutineScope): Triple<Int, RecommendPlaylist, String>? {
        // `acquire` sits before `try`, so a cancelled wait takes no permit and never reaches the
        // `release` in `finally`.
        semaphore.acquire()
        return try {
            val cover = MusicApiService.firstValidImageUrl(
                MusicApiService.fetchOfficialRecommendPlaylistCover(
                    playlist.platform,
                    playlist.playlistId,
                    playlist.name,
                ),
            )
            // A blank cover or any exception gives null, so only usable covers come back, paired
            // with their index.
            if (cover.isBlank()) null else Triple(index, playlist, cover)
        } catch (_: Exception) {
            null
        } finally {
            semaphore.release()
        }
    }
}
