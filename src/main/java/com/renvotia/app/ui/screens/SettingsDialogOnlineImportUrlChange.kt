/*
 * Text-change handler that copies each new field value into the shared URL state unchanged.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SettingsDialogOnlineImportUrlChange(
    private val onlineUrl: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(url: String) {
        onlineUrl.value = url
    }
}
