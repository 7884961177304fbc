/*
 * Text field change handler that stores each edit of the title in its shared state.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class AddFavoriteDialogTitleChange(
    private val favTitle: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        favTitle.value = value
    }
}
