/*
 * Closes the remove-song dialog by clearing the pending song, without changing any playlist.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.renvotia.app.data.model.Song

internal class RemoveSongDialogCloseAction(
    private val songToDelete: MutableState<Song?>
) : () -> Unit {
    override fun invoke() {
        songToDelete.value = null
    }
}
