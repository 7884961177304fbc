package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class MineScreenSettingsDialogClosure8x1x41x1x2x1(
    private val isOnlineImporting: MutableState<Boolean>,
    private val showOnlineImportDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (!isOnlineImporting.value) {
            showOnlineImportDialog.value = false
        }
    }
}
