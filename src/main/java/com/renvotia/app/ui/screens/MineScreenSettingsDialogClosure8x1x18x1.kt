package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class MineScreenSettingsDialogClosure8x1x18x1(
    private val showCurrentColorDialog: MutableState<Boolean>
) : Function0<Unit> {

    override fun invoke() {
        SettingsDialogHelpers.setCurrentColorDialogVisible(showCurrentColorDialog, true)
    }
}
