/*
 * Suspend step that gets the lyric text for a downloaded song from fetchLyricTextForDownload and
 * returns its nullable result unchanged.
 */
package com.renvotia.app.viewmodel

import com.renvotia.app.data.model.Song
import kotlinx.coroutines.CoroutineScope

internal class DownloadSongLyricTextRequest(
    private val viewModel: MusicViewModel,
    private val target: Song
) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? =
        viewModel.fetchLyricTextForDownload(target)
}
