/*
 * Create handler. It passes the current name to createPlaylist as is, even when blank, then closes
 * the dialog.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.renvotia.app.viewmodel.MusicViewModel

internal class CreatePlaylistDialogCreateClick(
    private val viewModel: MusicViewModel,
    private val onDismiss: () -> Unit,
    private val nameState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        viewModel.createPlaylist(nameState.value)
        onDismiss()
    }
}
