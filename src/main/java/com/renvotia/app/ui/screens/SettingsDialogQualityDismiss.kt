/*
 * Used as a plain function value; it closes the dialog through
 * SettingsDialogHelpers.setShowQualityDialog with false instead of writing the state directly.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

/** 关闭音质对话框 */
internal class SettingsDialogQualityDismiss(
    private val showQualityDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        SettingsDialogHelpers.setShowQualityDialog(showQualityDialogState, false)
    }
}
