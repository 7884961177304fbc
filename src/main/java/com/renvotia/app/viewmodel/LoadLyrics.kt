/*
 * Loads lyrics for one song by trying sources in a fixed order and publishing them to the view
 * model. A shared AtomicReference holds the best list so far, and an empty list there means
 * nothing has been found yet. Steps ③ to ⑤ run only while that list is still empty. The plugin
 * step runs whenever plugin mode is on, so it can replace embedded lyrics, and it is the only
 * source of translation text.
 */
package com.renvotia.app.viewmodel

import android.util.Log
import com.renvotia.app.data.api.MusicApiService
import com.renvotia.app.data.lx.LxLyricResult
import com.renvotia.app.data.model.LyricLine
import com.renvotia.app.data.model.Song
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 歌词加载管线：依次尝试 lrcText 内嵌 → 插件 → 直接 API → 服务端 API → 搜索兜底，
 * 每一步之后检查本次请求是否已过期。
 */
internal class LoadLyrics(
    private val song: Song,
    private val platform: String,
    private val songId: String,
    private val token: Long,
    private val viewModel: MusicViewModel
) : suspend (CoroutineScope) -> Unit {

    /**
     * The captured token is compared with the view model's current token. Once they differ, this
     * request is outdated and returns before writing anything more.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // 请求令牌已被更新时，本次加载结果作废
        fun isStale(): Boolean = token != viewModel.lyricsRequestToken

        try {
            Log.d("MusicVM", "loadLyrics start: song=${song.title}, platform=$platform, songId=$songId, token=$token")
            // ① 歌曲自带 lrcText
            val fetchedLyrics = AtomicReference<List<LyricLine>?>(emptyList())
            // Only the plugin step sets this, so translations are merged only when plugin lyrics
            // parsed. fetchedLyrics above starts as an empty list, not null, which the later !!
            // and isEmpty checks rely on.
            var tlyricRaw = ""
            if (song.lrcText.isNotBlank()) {
                try {
                    val parsed = MusicApiService.parseLrc(song.lrcText)
                    if (parsed.isNotEmpty()) {
                        fetchedLyrics.set(parsed)
                        // Each step publishes at once instead of waiting for the end, and resets
                        // the line index to 0 because the list changed.
                        viewModel.lyrics = parsed
                        viewModel.currentLyricIndex = 0
                        Log.d("MusicVM", "loadLyrics ① lrcText: ${parsed.size} lines")
                    }
                } catch (e: Exception) {
                }
            }
            if (isStale()) return

            // ② 插件获取歌词（lx_plugin 模式）
            if (viewModel.apiMode == "lx_plugin" && viewModel.lxSelectedSource.isNotBlank()) {
                try {
                    // withTimeoutOrNull yields null after 8000 ms, and the null check below treats
                    // that like a blank lyric.
                    val pluginResult: LxLyricResult? = withTimeoutOrNull(
                        8000L,
                        LoadLyricsPluginRequest(viewModel, song)
                    )
                    // Checked again after the wait, since the token may have changed during it.
                    if (isStale()) return
                    if (pluginResult != null && pluginResult.lyric.isNotBlank()) {
                        val parsed = MusicApiService.parseLrc(pluginResult.lyric)
                        if (parsed.isNotEmpty()) {
                            fetchedLyrics.set(parsed)
                            tlyricRaw = pluginResult.tlyric
                            viewModel.lyrics = parsed
                            viewModel.currentLyricIndex = 0
                            Log.d("MusicVM", "loadLyrics ② plugin: ${parsed.size} lines")
                        }
                    }
                } catch (e: Exception) {
                    Log.w("MusicVM", "loadLyrics ② plugin failed: ${e.message}")
                }
            }
            if (isStale()) return

            // ③ 直连歌词 API（8 秒超时）
            if (fetchedLyrics.get()!!.isEmpty() && songId.isNotBlank()) {
                try {
                    Log.d("MusicVM", "loadLyrics ③ direct API: platform=$platform, songId=$songId")
                    // A timeout gives null, which is mapped to an empty list, so a slow response
                    // falls through to step ④ just as no lyrics would.
                    val directLyrics = withTimeoutOrNull(
                        8000L,
                        LoadLyricsDirectRequest(platform, songId)
                    ) ?: emptyList()
                    if (isStale()) return
                    if (directLyrics.isNotEmpty()) {
                        fetchedLyrics.set(directLyrics)
                        viewModel.lyrics = directLyrics
                        viewModel.currentLyricIndex = 0
                        Log.d("MusicVM", "loadLyrics ③ direct: ${directLyrics.size} lines")
                    } else {
                        Log.d("MusicVM", "loadLyrics ③ direct returned empty")
                    }
                } catch (e: Exception) {
                    Log.w("MusicVM", "loadLyrics ③ direct failed: ${e.message}")
                }
            }
            if (isStale()) return

            // ④ 服务端歌词 API（5 秒超时）
            if (fetchedLyrics.get()!!.isEmpty() && songId.isNotBlank()) {
                try {
                    Log.d("MusicVM", "loadLyrics ④ server API: platform=$platform")
                    val serverLyrics = withTimeoutOrNull(
                        5000L,
                        LoadLyricsServerRequest(platform, songId)
                    ) ?: emptyList()
                    if (isStale()) return
                    if (serverLyrics.isNotEmpty()) {
                        fetchedLyrics.set(serverLyrics)
                        viewModel.lyrics = serverLyrics
                        viewModel.currentLyricIndex = 0
                        Log.d("MusicVM", "loadLyrics ④ server: ${serverLyrics.size} lines")
                    }
                } catch (e: Exception) {
                    Log.w("MusicVM", "loadLyrics ④ server failed: ${e.message}")
                }
            }
            if (isStale()) return

            // ⑤ 搜索兜底（前面全部失败时）
            if (fetchedLyrics.get()!!.isEmpty()) {
                try {
                    // The block's return value is discarded. This code reads any result only
                    // through fetchedLyrics, which is shared with the fallback along with the
                    // token.
                    withTimeoutOrNull(
                        10000L,
                        LoadLyricsSearchFallback(song, fetchedLyrics, token, viewModel)
                    )
                } catch (e: Exception) {
                    Log.w("MusicVM", "loadLyrics ⑤ search fallback failed: ${e.message}")
                }
            }
            if (isStale()) return

            // 合并翻译歌词（lx_plugin 模式且有 tlyric 数据时）
            if (tlyricRaw.isNotBlank() && fetchedLyrics.get()!!.isNotEmpty()) {
                try {
                    // Example: the plugin lyric parses to 20 lines and tlyric yields a non-empty
                    // map. The merged list replaces fetchedLyrics but is published only by the
                    // final write below.
                    val tmap = MusicApiService.parseLrcToMap(tlyricRaw)
                    if (tmap.isNotEmpty()) {
                        fetchedLyrics.set(MusicApiService.mergeLyricTranslation(fetchedLyrics.get()!!, tmap))
                        Log.d("MusicVM", "合并翻译歌词: ${tmap.size} 行")
                    }
                } catch (e: Exception) {
                }
            }

            if (isStale()) {
                Log.d("MusicVM", "loadLyrics stale at end: token=$token latest=${viewModel.lyricsRequestToken}")
                return
            }

            // This write happens even when every step failed, leaving an empty list. When an
            // earlier step already published, it rewrites that list, possibly now with
            // translations.
            viewModel.lyrics = fetchedLyrics.get()!!
            viewModel.currentLyricIndex = 0
            Log.d("MusicVM", "loadLyrics done: song=${song.title}, lines=${fetchedLyrics.get()!!.size}")
        } catch (e: Exception) {
            // Anything that escapes the per-step handlers is only logged here, leaving the view
            // model as the last step left it.
            Log.e("MusicVM", "loadLyrics unexpected error: ${e.message}", e)
        }
    }
}
