/*
 * Composable close button for the API host dialog. Clicking it only hides the dialog, so a source
 * chosen but not saved is never applied.
 */
package com.renvotia.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SettingsDialogApiHostCloseButtonContent(private val showApiHostDialog: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() { TextButton(onClick = { showApiHostDialog.value = false }) {
                Text("关闭")
            } }
}
