/*
 * Copies lxDebugLogs to the clipboard joined by newlines, so entries a and b become a, a line
 * break, then b. It then shows a toast.
 */
package com.renvotia.app.ui.screens

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.renvotia.app.viewmodel.MusicViewModel

/**
 * @param viewModel 视图模型实例
 */
internal class SettingsDialogCopyLogsClick(
    private val clipboardManager: ClipboardManager,
    private val viewModel: MusicViewModel
) : () -> Unit {
    override fun invoke() {
        clipboardManager.setText(AnnotatedString(viewModel.lxDebugLogs.joinToString("\n")))
                        viewModel.showToast("已复制日志")
    }
}
