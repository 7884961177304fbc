/*
 * Runs a plugin search for the query. It reads the selected plugin id, source and timeout from the
 * view model at call time, so later changes apply to later calls.
 */
package com.renvotia.app.viewmodel

import com.renvotia.app.data.model.Song
import kotlinx.coroutines.CoroutineScope

/**
 * LX 插件模式搜索：使用当前选中的插件、音源与超时设置执行搜索。
 */
internal class LxSearch(
    private val viewModel: MusicViewModel,
    private val query: String
) : suspend (CoroutineScope) -> List<Song> {
    override suspend fun invoke(scope: CoroutineScope): List<Song> {
        return viewModel.lxPluginManager.search(
            viewModel.lxSelectedPluginId,
            viewModel.lxSelectedSource,
            query,
            viewModel.lxTimeoutMs
        )
    }
}
