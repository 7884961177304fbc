package com.renvotia.app.ui.screens

internal object MineScreenMineScreenClosure2 : () -> Unit {
    override fun invoke() {
    }
}
