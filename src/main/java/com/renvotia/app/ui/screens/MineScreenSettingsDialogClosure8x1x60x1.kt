package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class MineScreenSettingsDialogClosure8x1x60x1(
    private val showImportFavoritesDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        (showImportFavoritesDialog).value = false
    }
}
