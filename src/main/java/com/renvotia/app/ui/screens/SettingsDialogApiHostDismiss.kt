/*
 * Dismiss callback that hides the API host dialog without saving anything.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SettingsDialogApiHostDismiss(private val showApiHostDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showApiHostDialog.value = false
    }
}
