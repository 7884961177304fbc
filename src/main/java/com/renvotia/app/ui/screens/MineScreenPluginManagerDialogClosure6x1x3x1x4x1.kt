package com.renvotia.app.ui.screens

import com.renvotia.app.data.lx.LxPluginEntry
import com.renvotia.app.viewmodel.MusicViewModel

/** 切换来源 chip */
internal class MineScreenPluginManagerDialogClosure6x1x3x1x4x1(
    private val viewModel: MusicViewModel,
    private val plugin: LxPluginEntry,
    private val src: String
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleSourceEnabled(plugin.id, src)
    }
}
