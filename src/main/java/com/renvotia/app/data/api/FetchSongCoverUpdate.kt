/*
 * Fetches one song's official cover while holding a shared semaphore permit, turning blank results
 * and ordinary failures into null.
 */
package com.renvotia.app.data.api

import com.renvotia.app.data.model.Song
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.sync.Semaphore

internal suspend fun fetchSongCoverUpdate(
    semaphore: Semaphore,
    song: Song,
    index: Int,
): Triple<Int, Song, String>? {
    // Acquired outside the try so that the finally block only releases a permit that is actually
    // held.
    semaphore.acquire()
    return try {
        val cover = MusicApiService.firstValidImageUrl(MusicApiService.fetchOfficialCoverForSong(song))
        if (cover.isBlank()) null else Triple(index, song, cover)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    } finally {
        semaphore.release()
    }
}
