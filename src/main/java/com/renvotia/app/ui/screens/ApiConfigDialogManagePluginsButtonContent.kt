/*
 * Content of the manage-plugins button: a list icon, a 6dp gap, and a label built from the view
 * model's plugin list.
 */
package com.renvotia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvotia.app.viewmodel.MusicViewModel

internal class ApiConfigDialogManagePluginsButtonContent(
    private val viewModel: MusicViewModel
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(
    rowScope: RowScope
) {        Icon(
            imageVector = Icons.Default.List,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(6.dp))
        // The label shows the plugin count and how many plugins pass isPluginEnabled. With 3
        // plugins of which 2 are enabled, it shows 3 and 2. An empty list gets a separate label
        // with no counts.
        Text(if (viewModel.lxPlugins.isEmpty()) {
            "管理插件 · 未导入"
        } else {
            "管理插件 · ${viewModel.lxPlugins.size} 个插件 · ${viewModel.lxPlugins.count { viewModel.isPluginEnabled(it.id) }} 个启用"
        })
    }
}
