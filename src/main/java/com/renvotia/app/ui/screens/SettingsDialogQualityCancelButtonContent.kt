/*
 * Renders the quality dialog's cancel text button as a composable function object; clicking it
 * runs a SettingsDialogQualityCancelClick bound to the shared dialog-visibility state.
 */
package com.renvotia.app.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SettingsDialogQualityCancelButtonContent(private val showQualityDialog: MutableState<Boolean>) :
    @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // remember keeps the same handler instance across recompositions.
        val onClick = remember { SettingsDialogQualityCancelClick(showQualityDialog) }
        TextButton(
            onClick = onClick,
            content = { androidx.compose.material3.Text("取消") },
        )
    }
}
