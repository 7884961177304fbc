package com.renvotia.app.ui.navigation

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.renvotia.app.viewmodel.MusicViewModel

// Confirm button of the no-plugin dialog: opens the Mine tab, where LX plugins are imported
internal class AppNavigationNoPluginImportButtonContent(
    private val viewModel: MusicViewModel,
    private val navController: NavHostController,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The dialog flag is cleared first. Mine is then opened as a tab switch, so it reuses
        // Mine's saved tab state instead of pushing a second copy.
        TextButton(onClick = {
            viewModel.showNoPluginDialog = false
            AppNavigationSwitchTabAction(navController)(Screen.Mine.route)
        }) {
            Text("去导入")
        }
    }
}
