package com.renvotia.app.ui.screens

/**
 * Single shared instance. Invoking it has no effect at all.
 */
internal object MineScreenNoOpAction : () -> Unit {
    override fun invoke() {
    }
}
