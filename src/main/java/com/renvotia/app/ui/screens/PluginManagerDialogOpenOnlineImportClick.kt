/*
 * Shows the online-import dialog by setting its visibility state through setShowOnlineImport; the
 * URL field is not reset.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

/** 打开在线导入对话框 */
internal class PluginManagerDialogOpenOnlineImportClick(
    private val showOnlineImportState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowOnlineImport(showOnlineImportState, true)
    }
}
