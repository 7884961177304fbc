package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class MineScreenSettingsDialogClosure8x1x41x1x10x1(private val testKeyword: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { testKeyword.value = it }
}
