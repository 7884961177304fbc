/*
 * Suspend step that resolves a playback URL for a song through fetchPlayUrlFast, returning its
 * MusicUrlResult paired with a string from the same call.
 */
package com.renvotia.app.viewmodel

import com.renvotia.app.data.api.MusicUrlResult
import com.renvotia.app.data.model.Song
import kotlinx.coroutines.CoroutineScope

internal class PlaySongUrlRequest(
    private val model: MusicViewModel,
    private val song: Song,
) : suspend (CoroutineScope) -> Pair<MusicUrlResult, String> {
    override suspend fun invoke(scope: CoroutineScope): Pair<MusicUrlResult, String> = model.fetchPlayUrlFast(song)
}
