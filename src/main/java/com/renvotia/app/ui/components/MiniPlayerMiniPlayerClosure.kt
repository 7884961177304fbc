package com.renvotia.app.ui.components

/**
 * 空操作回调。
 */
internal object MiniPlayerMiniPlayerClosure : () -> Unit {
    override fun invoke() {}
}
