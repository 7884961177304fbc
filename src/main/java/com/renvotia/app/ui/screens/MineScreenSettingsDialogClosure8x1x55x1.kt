package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class MineScreenSettingsDialogClosure8x1x55x1(
    private val showImportPlaylistDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showImportPlaylistDialog.value = true
    }
}
