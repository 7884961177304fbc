package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class MineScreenSettingsDialogClosure8x1x41x1x5x1x1x1(
    private val onlineUrl: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        onlineUrl.value = it
    }
}
