package com.renvotia.app.ui.screens

internal class MineScreenMineScreenClosure34x3x1x1x1(
    private val onImportPlaylistClick: () -> Unit
) : Function0<Unit> {
    override fun invoke() = onImportPlaylistClick()
}
