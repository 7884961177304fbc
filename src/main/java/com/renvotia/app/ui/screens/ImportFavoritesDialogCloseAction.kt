/*
 * Dismiss handler that sets the import-dialog flag to false. Any typed text stays in
 * importFavoritesText.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ImportFavoritesDialogCloseAction(
    private val showImportFavoritesDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showImportFavoritesDialog.value = false
    }
}
