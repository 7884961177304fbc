package com.renvotia.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState

/** 歌词列表是否正在滚动。 */
internal class LyricScrollInProgressSelector(
    private val listState: LazyListState
) : () -> Boolean {
    override fun invoke(): Boolean = listState.isScrollInProgress
}
