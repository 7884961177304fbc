package com.renvotia.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.renvotia.app.data.model.LyricLine

import kotlinx.coroutines.CoroutineScope

internal class LyricsViewImmersiveCenterCurrentLineEffect (
    private val currentIndex: Int,
    private val lyrics: List<LyricLine>,
    private val listState: LazyListState,
    private val containerHeight: MutableIntState,
    private val lastScrolledIndex: MutableIntState,
    private val autoScrolling: MutableState<Boolean>,
    private val isFirstLayout: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scrollLyricToCenter(lyrics, listState, containerHeight, lastScrolledIndex, autoScrolling, isFirstLayout, currentIndex)
    }
}
