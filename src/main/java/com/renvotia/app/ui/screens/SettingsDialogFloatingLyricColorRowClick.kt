package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 打开歌词颜色对话框。
 */
internal class SettingsDialogFloatingLyricColorRowClick(
    private val showLyricColorDialog: MutableState<Boolean>
) : () -> Unit {
    /**
     * Only sets the flag to true; the caller owns this state.
     */
    override fun invoke() {
        showLyricColorDialog.value = true
    }
}
