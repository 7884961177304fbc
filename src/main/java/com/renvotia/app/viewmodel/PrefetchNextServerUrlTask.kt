/*
 * Requests the server play URL for the upcoming song ahead of time, ignoring both the returned
 * value and any exception. The quality is the first server fallback for the selected quality, or
 * exhigh when that list is empty.
 */
package com.renvotia.app.viewmodel

import android.util.Log
import com.renvotia.app.data.api.MusicApiService
import com.renvotia.app.data.model.Song
import kotlinx.coroutines.CoroutineScope

internal class PrefetchNextServerUrlTask(
    private val nextSong: Song,
    private val model: MusicViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val quality = model.fallbackServerQualities(model.selectedQuality).firstOrNull() ?: "exhigh"
            MusicApiService.fetchMusicUrl(nextSong.platform, nextSong.platformId, quality)
            Log.d("MusicVM", "prefetch server ok: ${nextSong.title}")
        } catch (_: Exception) {}
    }
}
