/*
 * Clears the activation message and moves back one step, so step 3 becomes 2 and no old text shows
 * on the earlier step.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.renvotia.app.viewmodel.MusicViewModel

internal class MineScreenUpgradeActivationDialogClosure2x1(
    private val viewModel: MusicViewModel,
    private val step: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        viewModel.upgradeActivationMsg = null
        step.value = step.value - 1
    }
}
