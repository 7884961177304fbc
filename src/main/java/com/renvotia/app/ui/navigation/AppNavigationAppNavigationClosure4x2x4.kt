package com.renvotia.app.ui.navigation

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.renvotia.app.viewmodel.MusicViewModel

internal class AppNavigationAppNavigationClosure4x2x4(private val viewModel: MusicViewModel) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(onClick = AppNavigationAppNavigationClosure4x2x2(viewModel)) {
            Text("取消")
        }
    }
}
