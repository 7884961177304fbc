package com.renvotia.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import com.renvotia.app.viewmodel.MusicViewModel

/** 设置对话框里各子对话框开关的写入 */
internal object SettingsDialogHelpers {
    fun setShowQualityDialog(s: MutableState<Boolean>, v: Boolean) { s.value = v }
    /**
     * Alias of setShowQualityDialog. Both write the same flag.
     */
    fun setQualityDialogVisible(s: MutableState<Boolean>, v: Boolean) = setShowQualityDialog(s, v)
    fun setShowLyricColorDialog(s: MutableState<Boolean>, v: Boolean) { s.value = v }
    fun setCurrentColorDialogVisible(s: MutableState<Boolean>, v: Boolean) { s.value = v }
    fun setNormalColorDialogVisible(s: MutableState<Boolean>, v: Boolean) { s.value = v }
}

/**
 * Literals like 0xFFFFFFFF do not fit in Int, so they are written as Long. toInt keeps the low 32
 * bits, so 0xFFFFFFFF becomes -1 with alpha still in the top byte.
 */
private fun argb(v: Long): Int = v.toInt()

/**
 * This list has no 0 entry, so a stored floating color of 0 is labelled as custom.
 */
private val floatingLyricColorOptions = listOf(
    "白色" to argb(0xFFFFFFFF), "绿色" to argb(0xFF22C55E), "蓝色" to argb(0xFF3B82F6),
    "粉色" to argb(0xFFEC4899), "黄色" to argb(0xFFFACC15)
)
/**
 * 0 is the default entry. In the player, colorOr treats 0 as "use the built-in color", so these
 * two must stay in step.
 */
private val lyricHighlightOptions = listOf(
    "默认渐变" to 0, "绿色" to argb(0xFF22C55E), "蓝色" to argb(0xFF3B82F6), "粉色" to argb(0xFFEC4899), "黄色" to argb(0xFFFACC15)
)
private val lyricNormalOptions = listOf(
    "默认" to 0, "白色" to argb(0xFFFFFFFF), "浅灰" to argb(0xFFBDBDBD), "深灰" to argb(0xFF616161)
)

@Composable
private fun SettingRow(title: String, value: String = "", onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp)) {
        Text(title, Modifier.weight(1f))
        Text(value)
    }
}

@Composable
private fun OptionRow(label: String, onClick: () -> Unit) {
    Text(label, Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp))
}

/**
 * Returns the first label whose value equals color exactly. Any unlisted value falls back to the
 * custom label.
 */
private fun colorName(options: List<Pair<String, Int>>, color: Int) = options.firstOrNull { it.second == color }?.first ?: "自定义"

@Composable
internal fun SettingsDialog(viewModel: MusicViewModel, onDismiss: () -> Unit, onImportClick: () -> Unit, onCrashLogs: () -> Unit) {
    val clipboardManager = LocalClipboardManager.current
    val showQualityDialog = remember { mutableStateOf(false) }
    val showPlayerStyleDialog = remember { mutableStateOf(false) }
    val showLyricColorDialog = remember { mutableStateOf(false) }
    val showCurrentColorDialog = remember { mutableStateOf(false) }
    val showNormalColorDialog = remember { mutableStateOf(false) }
    val showApiHostDialog = remember { mutableStateOf(false) }
    // All flags and texts below are remembered by SettingsDialog, so they reset only when this
    // dialog leaves composition.
    val showImportPlaylistDialog = remember { mutableStateOf(false) }
    val exportFavoritesText = remember { mutableStateOf("") }
    val showExportFavoritesDialog = remember { mutableStateOf(false) }
    val exportAllPlaylistsText = remember { mutableStateOf("") }
    val showExportAllPlaylistsDialog = remember { mutableStateOf(false) }
    val importFavoritesText = remember { mutableStateOf("") }
    val showImportFavoritesDialog = remember { mutableStateOf(false) }

    // The import row only raises a flag. This effect clears it before calling onImportClick, so
    // each tap fires the callback once and a later tap can raise it again.
    LaunchedEffect(showImportPlaylistDialog.value) {
        if (showImportPlaylistDialog.value) {
            showImportPlaylistDialog.value = false
            onImportClick()
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("设置") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                SettingRow("音质", viewModel.selectedQuality.label, SettingsDialogQualityRowClick(showQualityDialog))
                SettingRow("播放页样式", viewModel.playerStyle.label, SettingsDialogPlayerStyleRowClick(showPlayerStyleDialog))
                SettingRow("深色模式", if (viewModel.isDarkTheme) "开" else "关", SettingsDialogDarkModeToggleClick(viewModel))
                SettingRow("歌词高亮颜色", colorName(lyricHighlightOptions, viewModel.lyricCurrentColor), SettingsDialogHighlightColorRowClick(showCurrentColorDialog))
                SettingRow("歌词普通颜色", colorName(lyricNormalOptions, viewModel.lyricNormalColor)) {
                    SettingsDialogHelpers.setNormalColorDialogVisible(showNormalColorDialog, true)
                }
                SettingRow("桌面歌词颜色", colorName(floatingLyricColorOptions, viewModel.floatingLyricsColor), SettingsDialogFloatingLyricColorRowClick(showLyricColorDialog))
                // Only the exact apiMode "lx_plugin" reads as plugin. Every other value reads as
                // server.
                SettingRow("API / 插件", if (viewModel.apiMode == "lx_plugin") "插件" else "服务器") { showApiHostDialog.value = true }
                SettingRow("导入歌单", "", SettingsDialogImportPlaylistRowClick(showImportPlaylistDialog))
                SettingRow("导出收藏", "${viewModel.favorites.size} 首") {
                    // The text is built at click time and stored, so the dialog shows a snapshot.
                    // Blank text shows a toast instead of opening an empty dialog.
                    exportFavoritesText.value = viewModel.exportFavoritesAsText()
                    if (exportFavoritesText.value.isBlank()) viewModel.showToast("没有收藏可导出") else showExportFavoritesDialog.value = true
                }
                SettingRow("导出全部歌单", "${viewModel.userPlaylists.size} 个", SettingsDialogExportAllPlaylistsRowClick(viewModel, exportAllPlaylistsText, showExportAllPlaylistsDialog))
                SettingRow("导入收藏") { showImportFavoritesDialog.value = true }
                SettingRow("清除缓存") { viewModel.clearCache() }
                SettingRow("崩溃日志", "${viewModel.crashLogs.size} 条", onCrashLogs)
                Text("定时关闭：" + if (viewModel.sleepTimerEnabled) "${viewModel.sleepTimerMinutes} 分钟" else "关闭", Modifier.padding(top = 10.dp))
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    // Selected whenever the timer is off, regardless of the stored minutes.
                    FilterChip(selected = !viewModel.sleepTimerEnabled, onClick = { viewModel.setSleepTimerEnabled(false) }, label = { Text("关闭") })
                    // A preset chip is selected only while the timer is on and the minutes match
                    // exactly. Any other stored value highlights no preset.
                    for (m in listOf(15, 30, 60, 90)) {
                        FilterChip(
                            selected = viewModel.sleepTimerEnabled && viewModel.sleepTimerMinutes == m,
                            onClick = { viewModel.setSleepTimer(m) },
                            label = { Text("$m 分钟") },
                            modifier = Modifier.padding(start = 6.dp)
                        )
                    }
                }
                Text("频谱灵敏度：${viewModel.visualizerSensitivity}", Modifier.padding(top = 10.dp))
                // The float is truncated by toInt, so only the integers 0..100 reach the view
                // model. Many drag events map to the same value.
                Slider(
                    value = viewModel.visualizerSensitivity.toFloat(),
                    onValueChange = { viewModel.changeVisualizerSensitivity(it.toInt()) },
                    valueRange = 0f..100f
                )
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } }
    )

    // Sub-dialogs are composed after the main dialog, so each one appears on top of it while its
    // flag is set.
    if (showQualityDialog.value) {
        AlertDialog(
            onDismissRequest = SettingsDialogQualityDismiss(showQualityDialog),
            title = { Text("选择音质") },
            text = {
                Column {
                    for (q in MusicViewModel.Quality.entries) {
                        // Tapping any entry closes the dialog and calls selectQuality, including
                        // entries marked as needing an upgrade.
                        OptionRow(q.label + (if (q.needsUpgrade && !viewModel.upgradeActivated) "（需升级）" else "") + (if (q == viewModel.selectedQuality) " ✓" else "")) {
                            SettingsDialogHelpers.setShowQualityDialog(showQualityDialog, false)
                            viewModel.selectQuality(q)
                        }
                    }
                }
            },
            confirmButton = { SettingsDialogQualityCancelButtonContent(showQualityDialog)() }
        )
    }
    if (showPlayerStyleDialog.value) {
        AlertDialog(
            onDismissRequest = SettingsDialogPlayerStyleDismiss(showPlayerStyleDialog),
            title = { Text("播放页样式") },
            text = {
                Column {
                    for (style in MusicViewModel.PlayerStyle.entries) {
                        OptionRow(style.label + if (style == viewModel.playerStyle) " ✓" else "", SettingsDialogPlayerStyleOptionClick(viewModel, style, showPlayerStyleDialog))
                    }
                }
            },
            confirmButton = { TextButton(onClick = SettingsDialogPlayerStyleDismiss(showPlayerStyleDialog)) { Text("取消") } }
        )
    }
    if (showLyricColorDialog.value) {
        AlertDialog(
            onDismissRequest = SettingsDialogFloatingLyricColorDismiss(showLyricColorDialog),
            title = { Text("桌面歌词颜色") },
            text = { SettingsDialogFloatingLyricColorOptionsContent(floatingLyricColorOptions, viewModel, showLyricColorDialog)() },
            confirmButton = { SettingsDialogFloatingLyricColorCancelButtonContent(showLyricColorDialog)() }
        )
    }
    if (showCurrentColorDialog.value) {
        AlertDialog(
            onDismissRequest = SettingsDialogHighlightColorDismiss(showCurrentColorDialog),
            title = { Text("歌词高亮颜色") },
            text = { SettingsDialogHighlightColorOptionsContent(lyricHighlightOptions, viewModel, showCurrentColorDialog)() },
            confirmButton = { SettingsDialogHighlightColorCancelButtonContent(showCurrentColorDialog)() }
        )
    }
    if (showNormalColorDialog.value) {
        AlertDialog(
            onDismissRequest = SettingsDialogNormalColorDismiss(showNormalColorDialog),
            title = { Text("歌词普通颜色") },
            text = { SettingsDialogNormalColorOptionsContent(lyricNormalOptions, viewModel, showNormalColorDialog)() },
            confirmButton = { SettingsDialogNormalColorCancelButtonContent(showNormalColorDialog)() }
        )
    }
    // The dialog receives its own flag, so it can close itself.
    if (showApiHostDialog.value) SettingsApiHostDialog(viewModel, showApiHostDialog)
    if (showExportFavoritesDialog.value) {
        AlertDialog(
            onDismissRequest = SettingsDialogExportFavoritesDismiss(showExportFavoritesDialog),
            title = { Text("导出收藏") },
            text = { SettingsDialogExportFavoritesTextContent(exportFavoritesText)() },
            confirmButton = { SettingsDialogExportFavoritesCopyButtonContent(clipboardManager, viewModel, exportFavoritesText, showExportFavoritesDialog)() },
            dismissButton = { SettingsDialogExportFavoritesCloseButtonContent(showExportFavoritesDialog)() }
        )
    }
    if (showExportAllPlaylistsDialog.value) {
        AlertDialog(
            onDismissRequest = { showExportAllPlaylistsDialog.value = false },
            title = { Text("导出全部歌单") },
            text = { SettingsDialogExportAllPlaylistsTextContent(exportAllPlaylistsText)() },
            confirmButton = { SettingsDialogExportAllPlaylistsCopyButtonContent(clipboardManager, viewModel, exportAllPlaylistsText, showExportAllPlaylistsDialog)() },
            dismissButton = { SettingsDialogExportAllPlaylistsCloseButtonContent(showExportAllPlaylistsDialog)() }
        )
    }
    // The typed text survives closing and reopening, because its state is held by SettingsDialog.
    if (showImportFavoritesDialog.value) {
        AlertDialog(
            onDismissRequest = SettingsDialogImportFavoritesDismiss(showImportFavoritesDialog),
            title = { Text("导入收藏") },
            text = {
                OutlinedTextField(
                    importFavoritesText.value, { importFavoritesText.value = it },
                    placeholder = { Text("每行一首：歌名 - 歌手") }
                )
            },
            confirmButton = { SettingsDialogImportFavoritesConfirmButtonContent(viewModel, importFavoritesText, showImportFavoritesDialog)() },
            dismissButton = { SettingsDialogImportFavoritesCancelButtonContent(showImportFavoritesDialog)() }
        )
    }
}
