/*
 * Fills missing song covers and returns the input instance when nothing changed, or a copy with
 * updated entries. Candidates are songs with neither a cover nor an artist image but with a
 * platform and id, capped at maxLookup. Each candidate is tried in order against the song cover
 * cache, then one NetEase batch lookup for numeric ids, then concurrent per-song lookups through
 * collectSongCoverUpdates under a semaphore. New covers go into the cache, which is flushed once
 * at the end.
 */
package com.renvotia.app.data.api

import com.renvotia.app.data.model.Song
import kotlin.collections.IndexedValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore

internal class EnrichMissingSongCoversBody(
    private val songs: List<Song>,
    private val maxLookup: Int,
    private val parallelism: Int,
) : suspend (CoroutineScope) -> List<Song> {

    override suspend fun invoke(scope: CoroutineScope): List<Song> {
        // An empty list comes back as-is, without loading the cache.
        if (songs.isEmpty()) return songs

        // Must come before the cachedSongCover reads below.
        MusicApiService.ensureSongCoverCacheLoaded()

        // The cap is applied after filtering and in list order: with maxLookup 5 and 8 eligible
        // songs, only the first 5 are looked up. A negative maxLookup becomes 0 and returns the
        // input unchanged.
        val candidates = songs.withIndex()
            .filter { (_, song) ->
                song.coverUrl.isBlank() &&
                    song.artistUrl.isBlank() &&
                    song.platform.isNotBlank() &&
                    song.platformId.isNotBlank()
            }
            .take(maxLookup.coerceAtLeast(0))

        if (candidates.isEmpty()) return songs

        val merged = songs.toMutableList()
        var changed = false

        val unresolved = mutableListOf<IndexedValue<Song>>()
        candidates.forEach { (index, song) ->
            val cached = MusicApiService.cachedSongCover(song.platform, song.platformId)
            if (cached.isNotBlank()) {
                merged[index] = song.copy(coverUrl = cached)
                changed = true
            } else {
                unresolved += IndexedValue(index, song)
            }
        }

        if (unresolved.isEmpty()) {
            // When every candidate was served from the cache, this returns early and skips the
            // flush at the end.
            return if (!changed) songs else merged
        }

        // 网易云歌曲先按 ID 批量查询封面，其余未解决的再逐首查询
        val neteaseItems = unresolved.filter { (_, song) ->
            val p = song.platform.trim()
            // Matches a trimmed platform containing the Chinese NetEase name, or exactly
            // "netease". Non-numeric ids are left to the per-song path.
            val isNetease = p.contains("网易") || p == "netease"
            isNetease && song.platformId.toLongOrNull() != null
        }

        val unresolvedAfterNetease = unresolved.toMutableList()
        if (neteaseItems.isNotEmpty()) {
            // distinct sends each id once. Two songs sharing an id both read their cover from the
            // same map entry.
            val neteaseIds = neteaseItems.mapNotNull { it.value.platformId.toLongOrNull() }.distinct()
            val neteaseCoverMap = MusicApiService.fetchNeteaseCovers(neteaseIds)

            if (neteaseCoverMap.isNotEmpty()) {
                val resolvedIndexes = mutableSetOf<Int>()
                neteaseItems.forEach { (index, song) ->
                    val neteaseId = song.platformId.toLongOrNull() ?: return@forEach
                    val cover = neteaseCoverMap[neteaseId].orEmpty()
                    if (cover.isBlank()) return@forEach

                    // If normalizing yields a blank URL, the song stays unresolved and falls
                    // through to the per-song lookup.
                    val normalizedCover = MusicApiService.firstValidImageUrl(cover)
                    if (normalizedCover.isNotBlank()) {
                        merged[index] = song.copy(coverUrl = normalizedCover)
                        MusicApiService.cacheSongCover(
                            song.platform,
                            song.platformId,
                            normalizedCover,
                            false,
                        )
                        changed = true
                        resolvedIndexes += index
                    }
                }
                // Removes entries by index, so songs whose batch cover was missing or invalid are
                // kept for per-song queries.
                unresolvedAfterNetease.removeAll { it.index in resolvedIndexes }
            }
        }

        if (unresolvedAfterNetease.isNotEmpty()) {
            // A parallelism below 1 is raised to 1, so the semaphore always has a permit.
            val semaphore = Semaphore(parallelism.coerceAtLeast(1))
            val updates = collectSongCoverUpdates(unresolvedAfterNetease, semaphore)

            for ((index, song, cover) in updates) {
                merged[index] = song.copy(coverUrl = cover)
                MusicApiService.cacheSongCover(
                    song.platform,
                    song.platformId,
                    cover,
                    false,
                )
                changed = true
            }
        }

        // 有更新时统一刷新一次封面缓存
        if (changed) {
            MusicApiService.flushSongCoverCacheIfDirty()
        }
        // Returns the original instance when no cover was found.
        return if (!changed) songs else merged
    }
}
