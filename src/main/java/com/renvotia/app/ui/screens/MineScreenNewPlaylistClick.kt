package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Only opens the create-playlist dialog by setting the flag. Closing it is left to whoever owns
 * the state.
 */
internal class MineScreenNewPlaylistClick(
    private val showCreatePlaylist: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showCreatePlaylist.value = true
    }
}
