/*
 * Switch callback for a plugin source. It makes the same toggleSourceEnabled call as the source
 * chip handler, keyed by plugin id and source name.
 */
package com.renvotia.app.ui.screens

import com.renvotia.app.data.lx.LxPluginEntry
import com.renvotia.app.viewmodel.MusicViewModel

/** 切换来源开关 */
internal class PluginManagerDialogSourceEnabledChange(
    private val viewModel: MusicViewModel,
    private val plugin: LxPluginEntry,
    private val src: String
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        viewModel.toggleSourceEnabled(plugin.id, src)
    }
}
