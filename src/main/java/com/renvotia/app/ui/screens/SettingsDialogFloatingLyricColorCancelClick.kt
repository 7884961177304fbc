/*
 * Hides the dialog by passing false to SettingsDialogHelpers.setShowLyricColorDialog rather than
 * writing the flag directly.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

/** 歌词颜色对话框按钮：关闭对话框 */
internal class SettingsDialogFloatingLyricColorCancelClick(
    private val showLyricColorDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        SettingsDialogHelpers.setShowLyricColorDialog(showLyricColorDialogState, false)
    }
}
