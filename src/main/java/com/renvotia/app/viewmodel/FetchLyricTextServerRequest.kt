/*
 * Suspend step that loads lyric lines for a song through MusicApiService.fetchLyrics, the
 * server-side counterpart of the direct request, keyed by platform and platformId.
 */
package com.renvotia.app.viewmodel

import com.renvotia.app.data.api.MusicApiService
import com.renvotia.app.data.model.LyricLine
import com.renvotia.app.data.model.Song
import kotlinx.coroutines.CoroutineScope

internal class FetchLyricTextServerRequest(
    private val song: Song
) : suspend (CoroutineScope) -> List<LyricLine> {
    override suspend fun invoke(scope: CoroutineScope): List<LyricLine> =
        MusicApiService.fetchLyrics(song.platform, song.platformId)
}
