/*
 * Normalizes and fills cover URLs for recommended playlists. Each playlist first tries its own
 * coverUrl through firstValidImageUrl, which also seeds the recommend cover cache, and then the
 * cache. Remaining playlists, up to maxLookup, are fetched concurrently by
 * FetchRecommendPlaylistCoverTask under a semaphore. The cache is flushed once if anything
 * changed; otherwise the original list is returned.
 */
package com.renvotia.app.data.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

internal class EnrichRecommendPlaylistCoversBody(
    private val playlists: List<RecommendPlaylist>,
    private val maxLookup: Int,
    private val parallelism: Int
) : suspend (CoroutineScope) -> List<RecommendPlaylist> {

    override suspend fun invoke(scope: CoroutineScope): List<RecommendPlaylist> {
        if (playlists.isEmpty()) return playlists
        MusicApiService.ensureRecommendCoverCacheLoaded()
        val result = playlists.toMutableList()
        val unresolved = mutableListOf<IndexedValue<RecommendPlaylist>>()
        var changed = false

        for (indexed in playlists.withIndex()) {
            val playlist = indexed.value
            val directCover = MusicApiService.firstValidImageUrl(playlist.coverUrl)
            if (directCover.isNotBlank()) {
                result[indexed.index] = playlist.copy(coverUrl = directCover)
                MusicApiService.cacheRecommendCover(playlist.platform, playlist.playlistId, directCover, false)
                // A valid cover equal to the original is still written to the cache but does not
                // count as a change. A list whose covers are all already valid therefore comes
                // back as the same instance.
                if (directCover != playlist.coverUrl) changed = true
                continue
            }

            val cached = MusicApiService.cachedRecommendCover(playlist.platform, playlist.playlistId)
            if (cached.isNotBlank()) {
                result[indexed.index] = playlist.copy(coverUrl = cached)
                changed = true
                continue
            }

            unresolved += indexed
        }

        // The cap applies after the cache pass and by position: with maxLookup 3 and 10 unresolved
        // playlists, only the first 3 are fetched and the rest keep their blank or invalid covers.
        val batch = unresolved.take(maxLookup.coerceAtLeast(0))
        if (batch.isNotEmpty()) {
            val limiter = Semaphore(parallelism.coerceAtLeast(1))
            // coroutineScope waits for every task; a failure in any one cancels the rest and
            // propagates to the caller.
            val fetched = coroutineScope {
                batch.map { (index, playlist) ->
                    async(block = FetchRecommendPlaylistCoverTask(limiter, playlist, index))
                }.awaitAll().filterNotNull()
            }

            for ((index, playlist, fetchedCover) in fetched) {
                result[index] = playlist.copy(coverUrl = fetchedCover)
                MusicApiService.cacheRecommendCover(playlist.platform, playlist.playlistId, fetchedCover, false)
                changed = true
            }
        }

        if (changed) {
            MusicApiService.flushRecommendCoverCacheIfDirty()
        }

        return if (changed) result else playlists
    }
}
