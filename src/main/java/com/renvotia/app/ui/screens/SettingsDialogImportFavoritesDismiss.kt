/*
 * Dismiss handler for the import favorites dialog that sets its visibility flag to false.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SettingsDialogImportFavoritesDismiss(
    private val showImportFavoritesDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showImportFavoritesDialog.value = false
    }
}
