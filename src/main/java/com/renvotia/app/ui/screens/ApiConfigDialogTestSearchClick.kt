/*
 * Search-test handler. It launches in the given scope and searches with the current keyword
 * through the view model. On success it stores the songs, so the play test can use the first one;
 * on failure it only updates the message.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.renvotia.app.data.model.Song
import com.renvotia.app.viewmodel.MusicViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ApiConfigDialogTestSearchClick(
    private val scope: CoroutineScope,
    private val viewModel: MusicViewModel,
    private val isTesting: MutableState<Boolean>,
    private val testKeyword: MutableState<String>,
    private val testSongs: MutableState<List<Song>>,
    private val testResult: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The keyword is read when the coroutine runs, not when this handler object was built.
            isTesting.value = true
            val result = viewModel.testLxSearch(testKeyword.value)
            isTesting.value = false
            result.fold(
                onSuccess = {
                    testSongs.value = it
                    testResult.value = "search成功: ${it.size} 首"
                },
                onFailure = { testResult.value = "search失败: ${it.message}" }
            )
        }
    }
}
