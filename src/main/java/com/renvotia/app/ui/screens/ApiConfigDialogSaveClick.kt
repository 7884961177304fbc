/*
 * Save handler for the API config dialog. It stores a non-blank selected source in the view model,
 * closes the dialog, then shows a confirmation toast.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.renvotia.app.viewmodel.MusicViewModel

internal class ApiConfigDialogSaveClick(
    private val viewModel: MusicViewModel,
    private val onDismiss: () -> Unit,
    private val selectedSourceText: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // A blank source leaves the stored selection unchanged, but the dialog still closes and
        // the toast still appears.
        if (selectedSourceText.value.isNotBlank()) {
            viewModel.updateLxSelectedSource(selectedSourceText.value)
        }
        onDismiss()
        viewModel.showToast("配置已保存")
    }
}
