/*
 * Asks the view model to remove all plugins, with no confirmation step in this handler.
 */
package com.renvotia.app.ui.screens

import com.renvotia.app.viewmodel.MusicViewModel

/** 移除全部插件 */
internal class PluginManagerDialogRemoveAllPluginsClick(
    private val viewModel: MusicViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.removeAllLxPlugins()
    }
}
