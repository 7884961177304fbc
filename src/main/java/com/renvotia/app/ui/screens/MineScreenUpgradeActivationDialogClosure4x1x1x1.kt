/*
 * Keeps only the digit characters of the typed text, so "12a 3" is stored in qqInput as "123".
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class MineScreenUpgradeActivationDialogClosure4x1x1x1(
    private val qqInput: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        qqInput.value = it.filter { c -> c.isDigit() }
    }
}
