/*
 * Composable save button for the API host dialog. It applies the selected source text, then hides
 * the dialog and shows a saved toast. A blank selection skips the update but still closes the
 * dialog and shows the same toast, so the toast does not mean anything was changed.
 */
package com.renvotia.app.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.renvotia.app.viewmodel.MusicViewModel

/**
 * @param viewModel 视图模型实例
 */
internal class SettingsDialogApiHostSaveButtonContent(
    private val viewModel: MusicViewModel,
    private val selectedSourceText: MutableState<String>,
    private val showApiHostDialog: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() { TextButton(onClick = {
                        // 只在选择了非空的音源时才更新
                        if (selectedSourceText.value.isNotBlank()) {
                            viewModel.updateLxSelectedSource(selectedSourceText.value)
                        }
                        showApiHostDialog.value = false
                        viewModel.showToast("配置已保存")
                    }) { androidx.compose.material3.Text("保存") } }
}
