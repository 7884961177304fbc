/*
 * Holds two volatile flags, written by setActivated and by CriticalUiProtector, and maps each
 * action to an allow or deny Decision based on them.
 */
package com.renvotia.app.security

/**
 * 播放闸门：获取播放链接前的检查。
 * - FETCH_PLAY_URL：关键界面完整性失败（见 CriticalUiProtector）时拒绝，否则允许；
 * - USE_UPGRADE_QUALITY：仅在升级激活后允许。
 */
object MusicPlaybackGate {
    enum class Action { FETCH_PLAY_URL, USE_UPGRADE_QUALITY }

    /**
     * Decisions built here leave shouldKillProcess false.
     */
    data class Decision(val allowed: Boolean, val reason: String? = null, val shouldKillProcess: Boolean = false)

    @Volatile private var activated = false
    @Volatile private var integrityFailure: String? = null

    fun setActivated(value: Boolean) { activated = value }

    /**
     * Passing null clears the failure, which allows play URL fetching again.
     */
    internal fun reportIntegrityFailure(reason: String?) { integrityFailure = reason }

    fun evaluate(action: Action): Decision = when (action) {
        Action.FETCH_PLAY_URL -> integrityFailure?.let { Decision(false, "关键界面校验失败($it)，已阻止获取播放链接") }
            ?: Decision(true)
        Action.USE_UPGRADE_QUALITY -> if (activated) Decision(true) else Decision(false, "该音质需要升级激活")
    }
}
