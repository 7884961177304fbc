package com.renvotia.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/** 选择插件文件 */
internal class MineScreenPluginManagerDialogClosure6x1x1x1(
    private val pluginPicker: ManagedActivityResultLauncher<Array<String>, Uri?>
) : () -> Unit {
    override fun invoke() {
        pluginPicker.launch(arrayOf("text/javascript", "application/javascript", "text/plain"))
    }
}
