/*
 * Passes the current qqInput value to the view model's checkGroupMembership. The value is read
 * when the callback runs, not when it is built.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.renvotia.app.viewmodel.MusicViewModel

internal class MineScreenUpgradeActivationDialogClosure1x2(
    private val viewModel: MusicViewModel,
    private val qqInput: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        viewModel.checkGroupMembership(qqInput.value)
    }
}
