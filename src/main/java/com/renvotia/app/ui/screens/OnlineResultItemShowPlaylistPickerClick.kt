/*
 * Swaps the menu for the playlist picker in one click by setting showPlaylistPicker true and
 * showMenu false.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class OnlineResultItemShowPlaylistPickerClick(
    private val showPlaylistPicker: MutableState<Boolean>,
    private val showMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPlaylistPicker.value = true
        showMenu.value = false
    }
}
