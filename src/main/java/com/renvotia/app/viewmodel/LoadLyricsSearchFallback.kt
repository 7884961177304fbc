/*
 * Last-resort lyrics lookup that reports through the shared fetchedLyrics reference instead of a
 * return value, and leaves it untouched when nothing is found. It checks model.isStale(token)
 * after the search and again after each tried result, and returns as soon as a newer load has
 * taken over.
 */
package com.renvotia.app.viewmodel

import android.util.Log
import com.renvotia.app.data.api.MusicApiService
import com.renvotia.app.data.model.LyricLine
import com.renvotia.app.data.model.Song
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicReference

/** ⑤ Fallback: search by keyword and take lyrics from the first title-matching result among the top three */
internal class LoadLyricsSearchFallback(
    private val song: Song,
    private val fetchedLyrics: AtomicReference<List<LyricLine>?>,
    private val token: Long,
    private val model: MusicViewModel
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // trim removes the trailing space when the artist is blank; e.g. title Hello with an empty
        // artist queries just Hello.
        val query = "${song.title} ${song.artist}".trim()
        Log.d("MusicVM", "loadLyrics ⑤ search fallback: query=$query")
        val searchResults = MusicApiService.searchByKeyword(query)
        if (model.isStale(token)) return

        for (sr in searchResults.take(3)) {
            // The match is case-insensitive and works in either direction, so Hello matches Hello
            // (Live) and the reverse; an empty song title matches every result.
            val titleMatch = sr.title.contains(song.title, ignoreCase = true) ||
                song.title.contains(sr.title, ignoreCase = true)
            if (!titleMatch) continue

            // Try lrcText from search result
            if (sr.lrcText.isNotBlank()) {
                // Lyrics embedded in the search result are tried first because they need no extra
                // request.
                val parsed = MusicApiService.parseLrc(sr.lrcText)
                if (parsed.isNotEmpty()) {
                    fetchedLyrics.set(parsed)
                    return
                }
            }

            // Try fetching lyrics with the search result's own platformId
            if (sr.platformId.isNotBlank() && sr.platform.isNotBlank()) {
                val lyrics = MusicApiService.fetchLyricsDirect(sr.platform, sr.platformId)
                if (lyrics.isNotEmpty()) {
                    fetchedLyrics.set(lyrics)
                    return
                }
            }
            // Staleness is checked again after each tried result's network call, before the next
            // result is tried.
            if (model.isStale(token)) return
        }
    }
}
