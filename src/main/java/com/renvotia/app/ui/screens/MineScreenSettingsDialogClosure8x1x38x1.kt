package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class MineScreenSettingsDialogClosure8x1x38x1(private val showApiHostDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showApiHostDialog.value = false
    }
}
