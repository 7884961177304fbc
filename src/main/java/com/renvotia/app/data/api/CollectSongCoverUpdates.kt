/*
 * Looks up a cover for each given song concurrently, keeping input order and each song's original
 * index; songs whose lookup yields nothing are dropped.
 */
package com.renvotia.app.data.api

import com.renvotia.app.data.model.Song
import kotlin.collections.IndexedValue
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

internal suspend fun collectSongCoverUpdates(
    unresolvedAfterNetease: List<IndexedValue<Song>>,
    semaphore: Semaphore,
): List<Triple<Int, Song, String>> = coroutineScope {
    unresolvedAfterNetease
        .map { (index, song) ->
            async { fetchSongCoverUpdate(semaphore, song, index) }
        }
        .awaitAll()
        .filterNotNull()
}
