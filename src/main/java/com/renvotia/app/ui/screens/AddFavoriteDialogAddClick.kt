/*
 * Passes the typed title and artist to the view model first, then closes the dialog and clears
 * both fields so the next opening starts empty.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.renvotia.app.viewmodel.MusicViewModel

internal class AddFavoriteDialogAddClick(
    private val viewModel: MusicViewModel,
    private val favTitle: MutableState<String>,
    private val favArtist: MutableState<String>,
    private val showAddFavoriteDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        viewModel.addFavoriteManual(favTitle.value, favArtist.value)
        showAddFavoriteDialog.value = false
        favTitle.value = ""
        favArtist.value = ""
    }
}
