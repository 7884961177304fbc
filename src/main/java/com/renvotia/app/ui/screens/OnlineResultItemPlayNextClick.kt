/*
 * Puts the captured song next in the play queue through the view model, then clears showMenu; both
 * steps run on every click.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.renvotia.app.data.model.Song
import com.renvotia.app.viewmodel.MusicViewModel

internal class OnlineResultItemPlayNextClick(
    private val viewModel: MusicViewModel,
    private val song: Song,
    private val showMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        viewModel.playNextInQueue(song)
        showMenu.value = false
    }
}
