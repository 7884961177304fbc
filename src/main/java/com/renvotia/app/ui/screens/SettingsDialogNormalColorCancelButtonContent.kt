/*
 * Cancel button for the normal lyric color dialog, whose click handler is built by
 * SettingsDialogNormalColorButtonClick.
 */
package com.renvotia.app.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SettingsDialogNormalColorCancelButtonContent(private val showNormalColorDialog: MutableState<Boolean>) :
    @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // remember without keys keeps the first handler, and the flag it holds, across
        // recompositions.
        val onClick = remember { SettingsDialogNormalColorButtonClick(showNormalColorDialog) }
        TextButton(
            onClick = onClick,
            content = { androidx.compose.material3.Text("取消") },
        )
    }
}
