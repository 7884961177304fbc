/*
 * Records when the Mine route was entered and when the critical UI last reported itself, and
 * pushes the verdict into MusicPlaybackGate.
 */
package com.renvotia.app.security

import android.os.SystemClock

/**
 * 关键界面保护：进入"我的"页后，关键界面（官方联系方式/赞助入口）须在 [TIMEOUT_MS] 内调用
 * [reportCriticalUiShown]（进入前 [GRACE_MS] 内的上报也算）；否则 [checkIntegrity] 返回原因，
 * 并让播放闸门拒绝获取播放链接，直到关键界面再次显示。
 */
object CriticalUiProtector {
    const val TIMEOUT_MS = 5_000L
    private const val GRACE_MS = 2_000L

    @Volatile private var mineEnteredAt = 0L
    /**
     * Starts far below any uptime value, so no report counts before the first real one.
     */
    @Volatile private var shownAt = Long.MIN_VALUE / 2

    fun onMineRouteEntered() { mineEnteredAt = SystemClock.uptimeMillis() }

    fun onMineRouteLeft() { mineEnteredAt = 0L }

    fun reportCriticalUiShown() {
        shownAt = SystemClock.uptimeMillis()
        MusicPlaybackGate.reportIntegrityFailure(null)
    }

    /** null = 正常；否则为失败原因 "critical_ui_missing" */
    fun checkIntegrity(): String? {
        val entered = mineEnteredAt
        // For example, if the route was entered at 10000 ms, a report at 8500 passes. With no
        // report, at 15000 ms the 5000 ms limit has passed and the check fails.
        if (entered == 0L || shownAt >= entered - GRACE_MS || SystemClock.uptimeMillis() - entered < TIMEOUT_MS) return null
        return "critical_ui_missing".also { MusicPlaybackGate.reportIntegrityFailure(it) }
    }
}
