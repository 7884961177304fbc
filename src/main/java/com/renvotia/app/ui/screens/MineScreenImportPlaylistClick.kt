package com.renvotia.app.ui.screens

/**
 * Forwards every call to onImportPlaylistClick unchanged and keeps no state of its own.
 */
internal class MineScreenImportPlaylistClick(
    private val onImportPlaylistClick: () -> Unit
) : Function0<Unit> {
    override fun invoke() = onImportPlaylistClick()
}
