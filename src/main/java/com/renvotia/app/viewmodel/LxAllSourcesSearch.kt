/*
 * Suspend step that runs the query across all sources through viewModel.searchAllSources and
 * returns that song list unchanged.
 */
package com.renvotia.app.viewmodel

import com.renvotia.app.data.model.Song
import kotlinx.coroutines.CoroutineScope

/** 全部音源搜索（lxSelectedSource == ALL_SOURCES） */
internal class LxAllSourcesSearch(
    private val viewModel: MusicViewModel,
    private val query: String
) : suspend (CoroutineScope) -> List<Song> {
    override suspend fun invoke(scope: CoroutineScope): List<Song> = viewModel.searchAllSources(query)
}
