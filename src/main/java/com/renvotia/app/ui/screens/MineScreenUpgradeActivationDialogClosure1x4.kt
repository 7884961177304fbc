/*
 * Submits the current codeInput value to the view model's activateWithCode. The state is read only
 * when the callback runs.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.renvotia.app.viewmodel.MusicViewModel

internal class MineScreenUpgradeActivationDialogClosure1x4(
    private val viewModel: MusicViewModel,
    private val codeInput: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        viewModel.activateWithCode(codeInput.value)
    }
}
