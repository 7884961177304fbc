/*
 * Applies the chosen normal lyric color through the view model, then closes the normal-color
 * dialog by clearing its shared visibility flag.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.renvotia.app.viewmodel.MusicViewModel

internal class SettingsDialogNormalColorOptionClick(
    private val viewModel: MusicViewModel,
    private val color: Int,
    private val showNormalColorDialog: MutableState<Boolean>,
) : Function0<Unit> {

    override fun invoke() {
        viewModel.changeLyricNormalColor(color)
        showNormalColorDialog.value = false
    }
}
