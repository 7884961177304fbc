/*
 * Cancel click handler for the highlight color dialog that clears its visibility flag directly.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 关闭色值对话框。
 */
internal class SettingsDialogHighlightColorCancelClick(
    private val showCurrentColorDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCurrentColorDialog.value = false
    }
}
