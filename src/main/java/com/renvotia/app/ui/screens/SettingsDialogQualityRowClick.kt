/*
 * Opens the quality dialog by setting the shared visibility state to true when the row is clicked.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SettingsDialogQualityRowClick(private val showQualityDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showQualityDialog.value = true }
}
