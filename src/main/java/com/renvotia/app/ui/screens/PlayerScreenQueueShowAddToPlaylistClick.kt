/*
 * Opens the add-to-playlist dialog only when the view model's queue has songs. On an empty queue
 * the click does nothing.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.renvotia.app.viewmodel.MusicViewModel

internal class PlayerScreenQueueShowAddToPlaylistClick(
    private val viewModel: MusicViewModel,
    private val showAddToPlaylist: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val queue = viewModel.queue
        if (queue.isNotEmpty()) {
            showAddToPlaylist.value = true
        }
    }
}
