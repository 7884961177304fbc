package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 关闭色值对话框。
 */
internal class MineScreenSettingsDialogClosure8x1x16x1x1(
    private val showCurrentColorDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCurrentColorDialog.value = false
    }
}
