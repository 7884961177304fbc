/*
 * Result callback for the plugin file picker. A picked Uri is imported by importLxPlugin in a
 * coroutine on the passed scope, and the returned Result decides which toast is shown.
 */
package com.renvotia.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.renvotia.app.viewmodel.MusicViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SettingsDialogPluginPickerImportCallback(
    private val scope: CoroutineScope,
    private val viewModel: MusicViewModel,
    private val selectedSourceText: MutableState<String>
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        // A null Uri does nothing and shows no toast.
        if (uri != null) {
            scope.launch {
                val result = viewModel.importLxPlugin(uri)
                if (result.isSuccess) {
                    // On success, the displayed source text is refreshed from lxSelectedSource.
                    selectedSourceText.value = viewModel.lxSelectedSource
                    viewModel.showToast("插件导入成功")
                } else {
                    viewModel.showToast("导入失败: ${result.exceptionOrNull()?.message}")
                }
            }
        }
    }
}
