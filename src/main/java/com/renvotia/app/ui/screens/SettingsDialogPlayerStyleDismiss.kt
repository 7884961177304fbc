/*
 * Dismiss handler that hides the player style dialog by writing false to its flag.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SettingsDialogPlayerStyleDismiss(
    private val showPlayerStyleDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPlayerStyleDialog.value = false
    }
}
