package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class MineScreenSettingsDialogClosure8x1x6x1(
    private val showPlayerStyleDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        (showPlayerStyleDialog).value = false
    }
}
