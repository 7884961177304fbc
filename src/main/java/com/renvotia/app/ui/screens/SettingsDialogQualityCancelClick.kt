/*
 * Click handler that hides the quality dialog by passing false for the shared visibility state to
 * SettingsDialogHelpers.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SettingsDialogQualityCancelClick(
    private val showQualityDialog: MutableState<Boolean>
) : Function0<Unit> {

    override fun invoke() {
        SettingsDialogHelpers.setQualityDialogVisible(showQualityDialog, false)
    }
}
