/*
 * Wraps a lyric color pick as a no-argument callback that applies the color to the view model,
 * then closes the color dialog.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.renvotia.app.viewmodel.MusicViewModel

internal class SelectLyricColorAction(
    private val viewModel: MusicViewModel,
    private val color: Int,
    private val showCurrentColorDialog: MutableState<Boolean>
) : Function0<Unit> {

    override fun invoke() {
        viewModel.changeLyricCurrentColor(color)
        // Runs second, so if the color change throws, the dialog stays open.
        SettingsDialogHelpers.setCurrentColorDialogVisible(showCurrentColorDialog, false)
    }
}
