/*
 * Dismiss-request handler that hides the normal color dialog by passing false to
 * SettingsDialogHelpers.setNormalColorDialogVisible.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SettingsDialogNormalColorDismiss(
    private val showNormalColorDialog: MutableState<Boolean>
) : Function0<Unit> {

    override fun invoke() {
        SettingsDialogHelpers.setNormalColorDialogVisible(showNormalColorDialog, false)
    }
}
