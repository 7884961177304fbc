package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class MineScreenSettingsDialogClosure8x1x4x1(private val showQualityDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showQualityDialog.value = true }
}
