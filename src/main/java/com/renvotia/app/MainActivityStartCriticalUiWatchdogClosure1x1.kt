/*
 * Coroutine body that makes the held activity show its fallback contact dialog, tagged with the
 * watchdog's reason.
 */
package com.renvotia.app

import kotlinx.coroutines.CoroutineScope

/**
 * 看门狗触发后，以 "watchdog:" 加触发原因为标记弹出官方联系方式兜底对话框。
 */
internal class MainActivityStartCriticalUiWatchdogClosure1x1(private val activity: MainActivity, private val reason: String) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // For example, reason "timeout" yields the tag "watchdog:timeout".
        activity.showOfficialContactFallbackDialog("watchdog:$reason")
    }
}
