package com.renvotia.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.renvotia.app.data.model.LyricLine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LyricsViewImmersiveSeekToLineClick(
    private val onLyricSeek: ((LyricLine) -> Unit)?,
    private val line: LyricLine,
    private val coroutineScope: CoroutineScope,
    private val userScrolling: MutableState<Boolean>,
    private val index: Int,
    private val lyrics: List<LyricLine>,
    private val listState: LazyListState,
    private val containerHeight: MutableIntState,
    private val lastScrolledIndex: MutableIntState,
    private val autoScrolling: MutableState<Boolean>,
    private val isFirstLayout: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        userScrolling.value = false
        onLyricSeek?.invoke(line)
        coroutineScope.launch {
            scrollLyricToCenter(
                lyrics, listState, containerHeight, lastScrolledIndex, autoScrolling, isFirstLayout, index
            )
        }
    }
}
