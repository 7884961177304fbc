/*
 * All six constructor values are passed straight to lxPluginManager.musicUrl. The timeout comes
 * from the caller rather than from the view model's lxTimeoutMs, and the structured result is
 * returned unchanged.
 */
package com.renvotia.app.viewmodel

import com.renvotia.app.data.lx.LxMusicUrlResult
import com.renvotia.app.data.model.Song
import kotlinx.coroutines.CoroutineScope

/** 通过单个插件按音源取播放链接，返回插件结构化结果 */
internal class PluginMusicUrlRequest(
    private val viewModel: MusicViewModel,
    private val pluginId: String,
    private val source: String,
    private val song: Song,
    private val perPluginTimeout: Long,
    private val quality: String
) : suspend (CoroutineScope) -> LxMusicUrlResult {
    override suspend fun invoke(scope: CoroutineScope): LxMusicUrlResult =
        viewModel.lxPluginManager.musicUrl(pluginId, source, song, perPluginTimeout, quality)
}
