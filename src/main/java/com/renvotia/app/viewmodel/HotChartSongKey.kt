/*
 * Builds a platform:platformId:id identity string for one hot-chart song.
 */
package com.renvotia.app.viewmodel

import com.renvotia.app.data.model.Song

internal object HotChartSongKey : (Song) -> CharSequence {
    override fun invoke(song: Song) = "${song.platform}:${song.platformId}:${song.id}"
}
