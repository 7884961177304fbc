/*
 * Cancel button for the floating lyric color dialog.
 */
package com.renvotia.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * 歌词颜色对话框的按钮。
 */
internal class SettingsDialogFloatingLyricColorCancelButtonContent(
    private val showLyricColorDialog: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // remember keeps one SettingsDialogFloatingLyricColorCancelClick for the life of this
        // composition, bound to the visibility state passed in the first time it runs.
        TextButton(onClick = remember { SettingsDialogFloatingLyricColorCancelClick(showLyricColorDialog) }) {
            Text("取消")
        }
    }
}
