/*
 * Play-test handler. It takes the first song from the last successful search test and asks the
 * view model for its play URL inside the given scope. It sets isTesting around the call and writes
 * a success or failure message into testResult.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.renvotia.app.data.model.Song
import com.renvotia.app.viewmodel.MusicViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ApiConfigDialogTestPlayClick(
    private val scope: CoroutineScope,
    private val testSongs: MutableState<List<Song>>,
    private val testResult: MutableState<String>,
    private val viewModel: MusicViewModel,
    private val isTesting: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val firstSong = testSongs.value.firstOrNull()
        // With no search results yet, only a prompt message is set and no coroutine starts.
        if (firstSong == null) {
            testResult.value = "请先搜索并选择歌曲"
        } else {
            scope.launch {
                isTesting.value = true
                val result = viewModel.testLxMusicUrl(firstSong)
                // isTesting is cleared before the Result is examined, so it resets on both success
                // and failure once testLxMusicUrl returns.
                isTesting.value = false
                result.fold(
                    onSuccess = { testResult.value = "play成功: $it" },
                    onFailure = { testResult.value = "play失败: ${it.message}" }
                )
            }
        }
    }
}
