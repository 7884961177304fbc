/*
 * Dismiss handler that hides the favorites export dialog by clearing its visibility flag.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SettingsDialogExportFavoritesDismiss(
    private val showExportFavoritesDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showExportFavoritesDialog.value = false
    }
}
