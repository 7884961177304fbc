/*
 * Closes the add-favourite dialog without saving. The typed title and artist are left as they are.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class AddFavoriteDialogCloseAction(
    private val showAddFavoriteDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAddFavoriteDialog.value = false
    }
}
