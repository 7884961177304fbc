/*
 * Imports the plugin at the picked URI and toasts the outcome. On failure the exception message is
 * appended to the toast, and a missing message is printed as null by string concatenation.
 */
package com.renvotia.app.ui.screens

import android.net.Uri
import com.renvotia.app.viewmodel.MusicViewModel
import kotlinx.coroutines.CoroutineScope

/** 协程：从选中的 URI 导入插件文件 */
internal class PluginManagerDialogImportPickedPluginEffect(
    private val viewModel: MusicViewModel,
    private val uri: Uri
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = viewModel.importLxPlugin(uri)
        if (result.isSuccess) {
            viewModel.showToast("插件导入成功")
        } else {
            viewModel.showToast("导入失败: " + result.exceptionOrNull()?.message)
        }
    }
}
