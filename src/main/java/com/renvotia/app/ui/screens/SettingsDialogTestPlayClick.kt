/*
 * Click handler for the settings test panel that checks whether a play URL can be resolved for the
 * first song of the last test search. It reads the testSongs list that
 * SettingsDialogTestSearchClick fills, so a search must run first. isTesting marks the request
 * while it is outstanding, and testResult receives the outcome text.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

import com.renvotia.app.data.model.Song
import com.renvotia.app.viewmodel.MusicViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * @param viewModel 视图模型实例
 */
internal class SettingsDialogTestPlayClick(
    private val scope: CoroutineScope,
    private val testSongs: MutableState<List<Song>>,
    private val testResult: MutableState<String>,
    private val viewModel: MusicViewModel,
    private val isTesting: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // 使用搜索结果中的第一首歌测试播放地址
        val song = testSongs.value.firstOrNull()
                            // An empty list, either because no search has run or because the
                            // search found nothing, only sets a hint and launches nothing.
                            if (song == null) {
                                testResult.value = "请先搜索并选择歌曲"
                            } else {
                                scope.launch {
                                    isTesting.value = true
                                    val r = viewModel.testLxMusicUrl(song)
                                    isTesting.value = false
                                    // On success the text shows the returned value; on failure it
                                    // shows the exception message, which prints as null when the
                                    // exception has none.
                                    testResult.value = if (r.isSuccess) "play成功: ${r.getOrNull()}" else "play失败: ${r.exceptionOrNull()?.message}"
                                }
                            }
    }
}
