/*
 * Row click handler that opens the playlist import dialog by setting its flag to true.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SettingsDialogImportPlaylistRowClick(
    private val showImportPlaylistDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showImportPlaylistDialog.value = true
    }
}
