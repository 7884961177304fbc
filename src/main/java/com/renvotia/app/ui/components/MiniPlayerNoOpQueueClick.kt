/*
 * A default queue click that does nothing, leaving the queue button inert.
 */
package com.renvotia.app.ui.components

/**
 * 空操作回调。
 */
internal object MiniPlayerNoOpQueueClick : () -> Unit {
    override fun invoke() {}
}
