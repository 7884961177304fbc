/*
 * Builds the library screen's card grid: three rows of two equal-width cards, then a full-width
 * sponsor card and the community entry row, each block separated by 12dp spacers. Card subtitles
 * are counts or status text read from the view model and the sponsor flag during composition. Most
 * taps only set a caller-owned MutableState flag to true, so the caller must show the matching
 * panel and reset the flag when it closes. The downloads card calls a callback instead, and the
 * background-playback card opens a system settings page.
 */
package com.renvotia.app.ui.screens

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PhonelinkErase
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.renvotia.app.viewmodel.MusicViewModel

// ===== 库卡片网格 =====
@Composable
internal fun LibraryCardGrid(
    viewModel: MusicViewModel,
    showHistory: MutableState<Boolean>,
    showFavorites: MutableState<Boolean>,
    onDownloadsClick: () -> Unit,
    showApiConfig: MutableState<Boolean>,
    showPluginManager: MutableState<Boolean>,
    isSponsorVerified: MutableState<Boolean>,
    showSponsor: MutableState<Boolean>
) {
    // Both cards use weight(1f), so they split the width left after the 20dp side padding and the
    // 12dp gap; on a 400dp-wide screen each gets (400 - 40 - 12) / 2 = 174dp.
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        LibCard(
            Modifier.weight(1f),
            Icons.Default.History, "最近播放", "${viewModel.playHistory.size}",
            listOf(Color(0xFFFF6B6B), Color(0xFFEE5A24)),
            onClick = { showHistory.value = true }
        )
        LibCard(
            Modifier.weight(1f),
            Icons.Default.Favorite, "我的收藏", "${viewModel.favorites.size}",
            listOf(Color(0xFFE056A0), Color(0xFF9B59B6)),
            onClick = { showFavorites.value = true }
        )
    }
    // Matches the 12dp horizontal gap between cards so the grid spacing stays even.
    Spacer(Modifier.height(12.dp))
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // guideKey tags this card; the API and plugin cards carry the only other keys in the grid.
        LibCard(
            Modifier.weight(1f),
            Icons.Default.Download, "下载管理", "${viewModel.downloadedSongs.size}",
            listOf(Color(0xFF43A047), Color(0xFF2E7D32)),
            guideKey = "mine_download",
            onClick = onDownloadsClick
        )
        // ▶ API设置
        LibCard(
            Modifier.weight(1f),
            Icons.Default.Settings, "API设置",
            if (viewModel.lxPlugins.isEmpty()) "未导入" else "${viewModel.lxPlugins.size}个插件",
            listOf(Color(0xFF5C6BC0), Color(0xFF3949AB)),
            guideKey = "mine_api",   // ★ API设置按钮引导目标
            onClick = { showApiConfig.value = true }
        )
    }
    // The API and plugin cards both derive their subtitle from lxPlugins: an empty list shows
    // "未导入", while three plugins show "3个插件" and "3 个".
    Spacer(Modifier.height(12.dp))
    // ▶ 落雪插件 + 后台播放（同一行）
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        LibCard(
            Modifier.weight(1f),
            Icons.Default.Code, "落雪插件",
            if (viewModel.lxPlugins.isEmpty()) "未导入" else "${viewModel.lxPlugins.size} 个",
            listOf(Color(0xFFFF8F00), Color(0xFFE65100)),
            guideKey = "mine_plugin",  // ★ 落雪插件按钮引导目标
            onClick = { showPluginManager.value = true }
        )
        // ▶ 后台播放权限按钮
        val activity = LocalContext.current as? Activity
        // The subtitle stays blank unless playback is active.
        LibCard(
            Modifier.weight(1f),
            Icons.Default.PhonelinkErase,
            "后台播放",
            if (viewModel.isPlaying) "播放中" else "",
            listOf(Color(0xFF78909C), Color(0xFF546E7A)),
            onClick = {
                activity?.let {
                    // Opens the system list of battery-optimization exemptions for the user to
                    // change by hand. If the context is not an Activity, the as? cast yields null
                    // and the tap does nothing.
                    it.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                }
            }
        )
    }
    // This card has no Row around it, so its own modifier supplies the full width and the 20dp
    // side padding.
    Spacer(Modifier.height(12.dp))
    // ▶ 赞助支持卡片
    LibCard(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        Icons.Default.Favorite,
        "赞助支持",
        if (isSponsorVerified.value) "已赞助 ❤️" else "请作者喝杯咖啡 ☕",
        listOf(Color(0xFFFF4B2B), Color(0xFFFF416C)),
        onClick = { showSponsor.value = true }
    )
    // Gets the same 20dp side padding as the rows above so it lines up with the grid.
    Spacer(Modifier.height(12.dp))
    // ▶ 官方社区入口
    OfficialCommunityEntryRow(
        viewModel = viewModel,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        includeGapAboveSponsor = true,
    )
}
