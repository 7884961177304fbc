/*
 * Switches from the add-to-playlist dialog to the new-playlist dialog by clearing one visibility
 * flag and setting the other.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class PlayerScreenNewPlaylistClick(
    private val showAddToPlaylist: MutableState<Boolean>,
    private val showNewPlaylist: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAddToPlaylist.value = false
        showNewPlaylist.value = true
    }
}
