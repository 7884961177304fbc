/*
 * Text-field change callback that stores every new URL value through setOnlineUrl, without
 * filtering or trimming it.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

/** onlineUrl 变更回写 */
internal class PluginManagerDialogOnlineUrlChange(
    private val onlineUrlState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(url: String) {
        setOnlineUrl(onlineUrlState, url)
    }
}
