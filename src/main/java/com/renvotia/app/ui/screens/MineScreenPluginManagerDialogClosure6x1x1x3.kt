package com.renvotia.app.ui.screens

import com.renvotia.app.viewmodel.MusicViewModel

/** 移除插件 */
internal class MineScreenPluginManagerDialogClosure6x1x1x3(
    private val viewModel: MusicViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.removeLxPlugin()
    }
}
