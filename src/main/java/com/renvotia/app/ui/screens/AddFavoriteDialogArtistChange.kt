/*
 * Text field change handler that stores each edit of the artist in its shared state.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class AddFavoriteDialogArtistChange(
    private val favArtist: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        favArtist.value = value
    }
}
