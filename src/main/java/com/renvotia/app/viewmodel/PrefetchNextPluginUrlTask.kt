/*
 * Requests the plugin play URL for the upcoming song ahead of time and discards the result. The
 * request is capped at 4 seconds, and any exception is swallowed so prefetching never disturbs
 * playback.
 */
package com.renvotia.app.viewmodel

import android.util.Log
import com.renvotia.app.data.model.Song
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

internal class PrefetchNextPluginUrlTask(
    private val model: MusicViewModel,
    private val nextSong: Song,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Uses the song's first plugin quality attempt, or the selected quality's lx key when
            // that list is empty.
            val quality = model.resolvePluginQualityAttempts(nextSong).firstOrNull() ?: model.selectedQuality.lxKey
            val source = model.effectiveLxSource(nextSong)
            withTimeoutOrNull(4000) {
                model.tryPluginMusicUrl(source, nextSong, quality)
            }
            Log.d("MusicVM", "prefetch plugin ok: ${nextSong.title}")
        } catch (_: Exception) {}
    }
}
