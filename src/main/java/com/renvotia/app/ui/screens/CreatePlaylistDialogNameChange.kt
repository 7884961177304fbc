/*
 * Text-change handler that stores each typed playlist name for the create handler to read.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class CreatePlaylistDialogNameChange(
    private val nameState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        nameState.value = value
    }
}
