package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class MineScreenMineScreenClosure16x1x1x1(
    private val favTitle: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        favTitle.value = value
    }
}
