/*
 * Row click handler that stores the view model's export of all playlists in shared state before
 * deciding whether to open the dialog.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

import com.renvotia.app.viewmodel.MusicViewModel

internal class SettingsDialogExportAllPlaylistsRowClick(
    private val viewModel: MusicViewModel,
    private val exportAllPlaylistsText: MutableState<String>,
    private val showExportAllPlaylistsDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        exportAllPlaylistsText.value = viewModel.exportAllPlaylistsAsText()
        // Blank output shows a toast instead and leaves the dialog closed.
        if (exportAllPlaylistsText.value.isBlank()) viewModel.showToast("没有歌单可导出")
        else showExportAllPlaylistsDialog.value = true
    }
}
