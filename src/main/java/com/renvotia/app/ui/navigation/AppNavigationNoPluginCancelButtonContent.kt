/*
 * Cancel button for the no-plugin dialog. Tapping it runs AppNavigationNoPluginDialogDismiss,
 * which clears the view model's showNoPluginDialog flag and does not navigate.
 */
package com.renvotia.app.ui.navigation

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.renvotia.app.viewmodel.MusicViewModel

internal class AppNavigationNoPluginCancelButtonContent(private val viewModel: MusicViewModel) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(onClick = AppNavigationNoPluginDialogDismiss(viewModel)) {
            Text("取消")
        }
    }
}
