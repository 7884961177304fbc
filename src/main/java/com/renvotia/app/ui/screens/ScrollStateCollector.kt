/*
 * Turns a Boolean stream into a user-scrolling flag: a true value sets it unless auto-scrolling is
 * on, and a false value clears it only after a pause.
 */
package com.renvotia.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/** 根据滚动状态标记用户手动滚动；停止滚动 1.8 秒后清除标记。 */
internal class ScrollStateCollector(
    private val listState: LazyListState,
    private val autoScrolling: MutableState<Boolean>,
    private val userScrolling: MutableState<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            if (!autoScrolling.value) {
                userScrolling.value = true
            }
        } else if (userScrolling.value) {
            delay(1800)
            // Re-checked after the pause, so a scroll or auto-scroll that started during it keeps
            // the flag set.
            if (!listState.isScrollInProgress && !autoScrolling.value) {
                userScrolling.value = false
            }
        }
    }
}
