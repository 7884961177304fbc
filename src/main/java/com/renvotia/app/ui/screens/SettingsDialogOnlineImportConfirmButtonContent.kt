/*
 * Confirm button for online plugin import. A non-blank URL sets the busy flag, which disables the
 * controls, and then a coroutine in the passed scope imports the plugin from the trimmed URL.
 */
package com.renvotia.app.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvotia.app.viewmodel.MusicViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SettingsDialogOnlineImportConfirmButtonContent(
    private val viewModel: MusicViewModel,
    private val scope: CoroutineScope,
    private val onlineUrl: MutableState<String>,
    private val isOnlineImporting: MutableState<Boolean>,
    private val selectedSourceText: MutableState<String>,
    private val showOnlineImportDialog: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = {
                if (onlineUrl.value.isBlank()) {
                    viewModel.showToast("请输入插件URL")
                    // A blank URL stops here with a toast; no coroutine starts and the busy flag
                    // stays false.
                    return@TextButton
                }
                isOnlineImporting.value = true
                scope.launch {
                    val result = viewModel.importLxPluginFromUrl(onlineUrl.value.trim())
                    // The busy flag is cleared before the Result is checked, so the controls
                    // re-enable after both success and failure.
                    isOnlineImporting.value = false
                    if (result.isSuccess) {
                        // On success, lxSelectedSource is copied into the shown source text and
                        // the URL is emptied. On failure, the dialog and the URL stay as they are
                        // for another try.
                        selectedSourceText.value = viewModel.lxSelectedSource
                        viewModel.showToast("在线导入成功")
                        showOnlineImportDialog.value = false
                        onlineUrl.value = ""
                    } else {
                        viewModel.showToast("导入失败: ${result.exceptionOrNull()?.message}")
                    }
                }
            },
            enabled = !isOnlineImporting.value,
            content = { androidx.compose.material3.Text("导入") }
        )
    }
}
