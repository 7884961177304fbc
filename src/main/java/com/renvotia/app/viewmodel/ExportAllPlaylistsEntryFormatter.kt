/*
 * Formats one playlist for text export: a header line with the name and song count, followed by
 * one indented "title - artist" line per song.
 */
package com.renvotia.app.viewmodel

import com.renvotia.app.data.model.Playlist

internal object ExportAllPlaylistsEntryFormatter : (Playlist) -> CharSequence {
    override fun invoke(pl: Playlist): CharSequence {
        val header = "歌单: ${pl.name} (${pl.songs.size}首)"
        val body = pl.songs.joinToString("\n") { "  ${it.title} - ${it.artist}" }
        return "$header\n$body"
    }
}
