/*
 * Removes the captured plugin by handing its id to removeLxPluginById, without any confirmation
 * step here.
 */
package com.renvotia.app.ui.screens

import com.renvotia.app.data.lx.LxPluginEntry
import com.renvotia.app.viewmodel.MusicViewModel

/** 移除指定插件 */
internal class PluginManagerDialogRemovePluginClick(
    private val viewModel: MusicViewModel,
    private val plugin: LxPluginEntry
) : () -> Unit {
    override fun invoke() {
        viewModel.removeLxPluginById(plugin.id)
    }
}
