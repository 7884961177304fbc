package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class MineScreenSettingsDialogClosure8x1x41x1x6x2x1(
    private val showOnlineImportDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showOnlineImportDialog.value = true
    }
}
