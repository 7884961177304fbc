/*
 * Handles the online plugin import. A blank URL only shows a prompt toast. Otherwise it sets the
 * importing flag and imports in the given scope. On success it closes the dialog and empties the
 * field; on failure it toasts the error message.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.renvotia.app.viewmodel.MusicViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 在线导入按钮点击：校验 URL 后在协程中导入插件 */
internal class PluginManagerDialogImportFromUrlClick(
    private val viewModel: MusicViewModel,
    private val scope: CoroutineScope,
    private val onlineUrlState: MutableState<String>,
    private val isOnlineImportingState: MutableState<Boolean>,
    private val showOnlineImportState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val url = readOnlineUrl(onlineUrlState)
        if (url.isBlank()) {
            viewModel.showToast("请输入插件URL")
        } else {
            setOnlineImporting(isOnlineImportingState, true)
            scope.launch {
                // The URL state is read again here and trimmed, while the blank check above used
                // the value without trimming.
                val result = viewModel.importLxPluginFromUrl(readOnlineUrl(onlineUrlState).trim())
                // The flag is cleared before the result is checked, so it is reset after both
                // success and failure.
                setOnlineImporting(isOnlineImportingState, false)
                if (result.isSuccess) {
                    viewModel.showToast("在线导入成功")
                    setShowOnlineImport(showOnlineImportState, false)
                    setOnlineUrl(onlineUrlState, "")
                } else {
                    viewModel.showToast("导入失败: " + result.exceptionOrNull()?.message)
                }
            }
        }
    }
}
