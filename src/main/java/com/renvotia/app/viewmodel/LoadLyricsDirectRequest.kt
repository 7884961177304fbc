/*
 * Suspend step that returns the lyric lines from MusicApiService.fetchLyricsDirect for an explicit
 * platform and song id, unlike the Song-based request classes.
 */
package com.renvotia.app.viewmodel

import com.renvotia.app.data.api.MusicApiService
import com.renvotia.app.data.model.LyricLine
import kotlinx.coroutines.CoroutineScope

/** Try platform lyrics API directly */
internal class LoadLyricsDirectRequest(
    private val platform: String,
    private val songId: String
) : suspend (CoroutineScope) -> List<LyricLine> {

    override suspend fun invoke(scope: CoroutineScope): List<LyricLine> =
        MusicApiService.fetchLyricsDirect(platform, songId)
}
