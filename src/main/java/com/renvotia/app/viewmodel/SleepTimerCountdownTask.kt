/*
 * Waits for the given minutes, e.g. 30 becomes 1,800,000 ms, then pauses the player and resets
 * both timer settings. Cancelling the coroutine before then skips all three steps.
 */
package com.renvotia.app.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** 倒计时到点：暂停播放，关闭定时器，清空预设 */
internal class SleepTimerCountdownTask(
    private val minutes: Int,
    private val viewModel: MusicViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(minutes * 60 * 1000L)
        viewModel.player.pause()
        viewModel.setSleepTimerEnabled(false)
        viewModel.setSleepTimerMinutes(0)
    }
}
