/*
 * Removes the captured song from the view model's queue. The queue's visibility flag is not
 * changed.
 */
package com.renvotia.app.ui.screens

import com.renvotia.app.data.model.Song
import com.renvotia.app.viewmodel.MusicViewModel

internal class PlayerScreenQueueRemoveSongClick(
    private val viewModel: MusicViewModel,
    private val songItem: Song
) : () -> Unit {
    override fun invoke() {
        viewModel.removeFromQueue(songItem)
    }
}
