/*
 * Opens the highlight color dialog by passing true and the shared flag to
 * SettingsDialogHelpers.setCurrentColorDialogVisible.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SettingsDialogHighlightColorRowClick(
    private val showCurrentColorDialog: MutableState<Boolean>
) : Function0<Unit> {

    override fun invoke() {
        SettingsDialogHelpers.setCurrentColorDialogVisible(showCurrentColorDialog, true)
    }
}
