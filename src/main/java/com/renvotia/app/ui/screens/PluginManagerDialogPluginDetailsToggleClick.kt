/*
 * Toggles which plugin's details are open. An expanded plugin collapses to null; otherwise this
 * plugin's id replaces any other id, so at most one plugin is expanded.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.renvotia.app.data.lx.LxPluginEntry

/** 展开/收起插件详情 */
internal class PluginManagerDialogPluginDetailsToggleClick(
    private val isExpanded: Boolean,
    private val plugin: LxPluginEntry,
    private val expandedPluginIdState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        setExpandedPluginId(expandedPluginIdState, if (isExpanded) null else plugin.id)
    }
}
