/*
 * Gathers official featured playlists from four platforms at once and merges them through
 * addRecommendPlaylist with a shared seen set. Playlists with covers come first, then higher play
 * counts. Both limits are clamped before use, so callers cannot request fewer than 20 or more than
 * 500 overall.
 */
package com.renvotia.app.data.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * 合并 QQ、网易云、酷我、酷狗的官方精选歌单。
 * 每平台各自 limit，去重后按有无封面、播放量排序。
 */
internal class FetchOfficialFeaturedPlaylistsBody(
    private val totalLimit: Int,
    private val perPlatformLimit: Int
) : suspend (CoroutineScope) -> List<RecommendPlaylist> {

    override suspend fun invoke(scope: CoroutineScope): List<RecommendPlaylist> {
        // For example, a totalLimit of 10 becomes 20 and 1000 becomes 500. The per-platform limit
        // is kept within 6 to 150.
        val limit = totalLimit.coerceIn(20, 500)
        val platformLimit = perPlatformLimit.coerceIn(6, 150)

        // A failure in any platform fetch cancels the others and propagates. Results are flattened
        // in QQ, NetEase, Kuwo, Kugou order, which is the order addRecommendPlaylist sees them.
        val results = coroutineScope {
            listOf(
                async { MusicApiService.fetchQQOfficialFeaturedPlaylists(platformLimit) },
                async { MusicApiService.fetchNeteaseOfficialFeaturedPlaylists(platformLimit) },
                async { MusicApiService.fetchKuwoOfficialFeaturedPlaylists(platformLimit) },
                async { MusicApiService.fetchKugouOfficialFeaturedPlaylists(platformLimit) }
            ).awaitAll().flatten()
        }

        val merged = mutableListOf<RecommendPlaylist>()
        val seen = mutableSetOf<String>()
        for (playlist in results) {
            MusicApiService.addRecommendPlaylist(merged, seen, playlist)
        }

        // The sort is stable, so ties keep the merged order before take trims to the limit.
        return merged
            .sortedWith(
                compareByDescending<RecommendPlaylist> { it.coverUrl.isNotBlank() }
                    .thenByDescending { it.playCount }
            )
            .take(limit)
    }
}
