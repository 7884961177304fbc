package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class MineScreenApiConfigDialogClosure3x1x2x4x1(
    private val testKeyword: MutableState<String>
) : (String) -> Unit {
    override fun invoke(keyword: String) {
        testKeyword.value = keyword
    }
}
