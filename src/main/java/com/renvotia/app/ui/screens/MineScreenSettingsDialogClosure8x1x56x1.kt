package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class MineScreenSettingsDialogClosure8x1x56x1(
    private val showExportFavoritesDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showExportFavoritesDialog.value = false
    }
}
