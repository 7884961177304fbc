/*
 * Renders a single text button inside a lazy list item; each click builds a
 * PlayerScreenClearQueueClick, which empties the queue with no confirmation step.
 */
package com.renvotia.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.renvotia.app.viewmodel.MusicViewModel

/** 播放队列末尾的“清空队列”按钮。 */
internal class PlayerScreenClearQueueItem(
    private val viewModel: MusicViewModel
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        TextButton(onClick = PlayerScreenClearQueueClick(viewModel)) { Text("清空队列") }
    }
}
