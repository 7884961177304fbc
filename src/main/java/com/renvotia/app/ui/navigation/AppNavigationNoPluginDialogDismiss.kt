/*
 * Dismisses the no-plugin dialog by setting the view model's showNoPluginDialog flag to false.
 */
package com.renvotia.app.ui.navigation

import com.renvotia.app.viewmodel.MusicViewModel

internal class AppNavigationNoPluginDialogDismiss(private val viewModel: MusicViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.showNoPluginDialog = false
    }
}
