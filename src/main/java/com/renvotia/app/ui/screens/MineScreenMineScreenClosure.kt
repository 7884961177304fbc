package com.renvotia.app.ui.screens

internal object MineScreenMineScreenClosure : () -> Unit {
    override fun invoke() {
    }
}
