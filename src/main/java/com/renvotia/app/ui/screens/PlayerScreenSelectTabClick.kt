/*
 * Selects a tab by writing its captured name into the shared selected-tab state.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class PlayerScreenSelectTabClick(
    private val tab: String,
    private val selectedTab: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedTab.value = tab
    }
}
