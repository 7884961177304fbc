/*
 * Dismiss-request handler for the floating lyric color dialog, making the same helper call as the
 * cancel click.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

/** 关闭歌词颜色对话框 */
internal class SettingsDialogFloatingLyricColorDismiss(
    private val showLyricColorDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        SettingsDialogHelpers.setShowLyricColorDialog(showLyricColorDialogState, false)
    }
}
