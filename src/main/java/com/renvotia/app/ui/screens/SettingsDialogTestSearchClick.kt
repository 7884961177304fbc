/*
 * Click handler for the settings test panel that runs a plugin search with the current test
 * keyword and stores the songs for SettingsDialogTestPlayClick to use. isTesting is true while the
 * request is outstanding, and testResult shows either the song count or the error message.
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
internal class SettingsDialogTestSearchClick(
    private val scope: CoroutineScope,
    private val viewModel: MusicViewModel,
    private val isTesting: MutableState<Boolean>,
    private val testKeyword: MutableState<String>,
    private val testSongs: MutableState<List<Song>>,
    private val testResult: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
                            isTesting.value = true
                            val r = viewModel.testLxSearch(testKeyword.value)
                            isTesting.value = false
                            if (r.isSuccess) {
                                // A successful Result that holds null becomes an empty list, so a
                                // later play test reports that no song is selected.
                                testSongs.value = r.getOrNull() ?: emptyList()
                                testResult.value = "search成功: ${testSongs.value.size} 首"
                            } else {
                                testResult.value = "search失败: ${r.exceptionOrNull()?.message}"
                            }
                        }
    }
}
