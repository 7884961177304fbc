/*
 * Hides the online-import dialog through setShowOnlineImport. The typed URL and the importing flag
 * stay as they are.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

/** 关闭在线导入 */
internal class PluginManagerDialogOnlineImportDismiss(
    private val showOnlineImportState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowOnlineImport(showOnlineImportState, false)
    }
}
