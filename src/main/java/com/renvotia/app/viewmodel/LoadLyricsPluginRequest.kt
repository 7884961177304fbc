package com.renvotia.app.viewmodel

import com.renvotia.app.data.lx.LxLyricResult
import com.renvotia.app.data.model.Song
import kotlinx.coroutines.CoroutineScope

/** Ask the LX plugin for lyrics, falling back to the selected plugin when the song has none. */
internal class LoadLyricsPluginRequest(
    private val model: MusicViewModel,
    private val song: Song
) : suspend (CoroutineScope) -> LxLyricResult? {

    /**
     * The song's own plugin wins, and a blank lxPluginId falls back to the selected one. The
     * model's timeout applies.
     */
    override suspend fun invoke(scope: CoroutineScope): LxLyricResult? {
        val src = model.effectiveLxSource(song)
        return model.lxPluginManager.lyric(
            song.lxPluginId.ifBlank { model.lxSelectedPluginId },
            src,
            song,
            model.lxTimeoutMs
        )
    }
}
