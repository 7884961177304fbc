/*
 * Dismiss-request handler that writes false to the highlight color dialog's visibility flag.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 关闭当前色值对话框。
 */
internal class SettingsDialogHighlightColorDismiss(
    private val showCurrentColorDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCurrentColorDialog.value = false
    }
}
