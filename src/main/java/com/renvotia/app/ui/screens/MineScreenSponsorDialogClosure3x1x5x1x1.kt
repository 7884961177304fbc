/*
 * A text-change callback that stores the input, with leading and trailing whitespace trimmed, into
 * the shared key state.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class MineScreenSponsorDialogClosure3x1x5x1x1(
    private val keyInput: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        keyInput.value = it.trim()
    }
}
