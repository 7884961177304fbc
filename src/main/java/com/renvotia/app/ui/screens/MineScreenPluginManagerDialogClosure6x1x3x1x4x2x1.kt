package com.renvotia.app.ui.screens

import com.renvotia.app.data.lx.LxPluginEntry
import com.renvotia.app.viewmodel.MusicViewModel

/** 切换来源开关 */
internal class MineScreenPluginManagerDialogClosure6x1x3x1x4x2x1(
    private val viewModel: MusicViewModel,
    private val plugin: LxPluginEntry,
    private val src: String
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        viewModel.toggleSourceEnabled(plugin.id, src)
    }
}
