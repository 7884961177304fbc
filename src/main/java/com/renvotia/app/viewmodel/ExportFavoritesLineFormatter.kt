/*
 * Formats one favorite song as a "title - artist" line for text export.
 */
package com.renvotia.app.viewmodel

import com.renvotia.app.data.model.Song

internal object ExportFavoritesLineFormatter : (Song) -> CharSequence {
    override fun invoke(song: Song): CharSequence =
        "${song.title} - ${song.artist}"
}
