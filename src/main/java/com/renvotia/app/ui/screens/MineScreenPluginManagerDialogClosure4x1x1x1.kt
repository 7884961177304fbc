package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

/** onlineUrl 变更回写 */
internal class MineScreenPluginManagerDialogClosure4x1x1x1(
    private val onlineUrlState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(p1: String) {
        setOnlineUrl(onlineUrlState, p1)
    }
}
