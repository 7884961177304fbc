/*
 * Click handler that delegates straight to MusicViewModel.removeAllLxPlugins, with no confirmation
 * step of its own.
 */
package com.renvotia.app.ui.screens

import com.renvotia.app.viewmodel.MusicViewModel

internal class SettingsDialogRemoveAllPluginsClick(private val viewModel: MusicViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.removeAllLxPlugins()
    }
}
