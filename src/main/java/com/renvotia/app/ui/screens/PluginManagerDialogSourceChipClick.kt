/*
 * Chip click that toggles one named source of the captured plugin through toggleSourceEnabled,
 * keyed by plugin id and source name.
 */
package com.renvotia.app.ui.screens

import com.renvotia.app.data.lx.LxPluginEntry
import com.renvotia.app.viewmodel.MusicViewModel

/** 切换来源 chip */
internal class PluginManagerDialogSourceChipClick(
    private val viewModel: MusicViewModel,
    private val plugin: LxPluginEntry,
    private val src: String
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleSourceEnabled(plugin.id, src)
    }
}
