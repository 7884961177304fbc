/*
 * Dismiss handler for the delete-playlist confirmation. It sets deleteConfirm to null without
 * deleting anything.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.renvotia.app.data.model.Playlist

internal class DeletePlaylistDialogCloseAction(
    private val deleteConfirm: MutableState<Playlist?>
) : () -> Unit {
    override fun invoke() {
        deleteConfirm.value = null
    }
}
