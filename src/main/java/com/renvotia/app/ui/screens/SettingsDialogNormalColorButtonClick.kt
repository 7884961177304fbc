/*
 * Closes the normal-color dialog by clearing its shared visibility flag, leaving the lyric color
 * unchanged.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SettingsDialogNormalColorButtonClick(private val showNormalColorDialog: MutableState<Boolean>) :
    Function0<Unit> {

    override fun invoke() {
        showNormalColorDialog.value = false
    }
}
