/*
 * Click handler that removes the captured song from the view model's history when invoked as a
 * no-argument function.
 */
package com.renvotia.app.ui.screens

import com.renvotia.app.data.model.Song
import com.renvotia.app.viewmodel.MusicViewModel

internal class PlayerScreenHistoryRemoveSongClick(
    private val viewModel: MusicViewModel,
    private val songItem: Song,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.removeFromHistory(songItem)
    }
}
