package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class MineScreenSettingsDialogClosure8x1x19x1(
    private val showNormalColorDialog: MutableState<Boolean>
) : Function0<Unit> {

    override fun invoke() {
        SettingsDialogHelpers.setNormalColorDialogVisible(showNormalColorDialog, false)
    }
}
