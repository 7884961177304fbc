/*
 * Switch callback that asks the view model to toggle this plugin's enabled state, identified by
 * the plugin's id.
 */
package com.renvotia.app.ui.screens

import com.renvotia.app.data.lx.LxPluginEntry
import com.renvotia.app.viewmodel.MusicViewModel

/** 切换插件启用 */
internal class PluginManagerDialogPluginEnabledChange(
    private val viewModel: MusicViewModel,
    private val plugin: LxPluginEntry
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        viewModel.togglePluginEnabled(plugin.id)
    }
}
