/*
 * Stores the typed text into codeInput with surrounding whitespace trimmed, so " AB1 " becomes
 * "AB1".
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class MineScreenUpgradeActivationDialogClosure4x1x4x1(
    private val codeInput: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        codeInput.value = it.trim()
    }
}
