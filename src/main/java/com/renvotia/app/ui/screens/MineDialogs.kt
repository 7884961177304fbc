/*
 * Hosts every dialog reachable from the Mine screen. MineDialogState keeps one Compose state
 * holder per dialog: either a Boolean visibility flag or a nullable target, such as the playlist
 * or song being acted on. MineDialogs shows a dialog whenever its flag is true or its target is
 * non-null, and dialogs close by writing false or null back to the same holder. So opening one
 * dialog from inside another leaves the first still showing, as with favorites to add or import,
 * settings to crash logs, or API config to plugin manager. The upgrade dialog is driven by a flag
 * on MusicViewModel instead.
 */
package com.renvotia.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.renvotia.app.data.CrashLogEntry
import com.renvotia.app.data.LocalStorage
import com.renvotia.app.data.model.Playlist
import com.renvotia.app.data.model.Song
import com.renvotia.app.viewmodel.MusicViewModel

/** 「我的」页上各对话框的开关与输入 */
internal class MineDialogState(sponsorVerified: Boolean) {
    val showSettings = mutableStateOf(false)
    val showHistory = mutableStateOf(false)
    val showFavorites = mutableStateOf(false)
    val showApiConfig = mutableStateOf(false)
    val showPluginManager = mutableStateOf(false)
    /**
     * Seeded once from the constructor argument, so later changes to the view model's flag do not
     * reach it. SponsorDialog receives this holder and can update it.
     */
    val isSponsorVerified = mutableStateOf(sponsorVerified)
    val showSponsor = mutableStateOf(false)
    val showCreatePlaylist = mutableStateOf(false)
    /**
     * Nullable holders double as visibility flags: a non-null value both opens the matching dialog
     * and names what it acts on.
     */
    val deleteConfirm = mutableStateOf<Playlist?>(null)
    val viewingPlaylist = mutableStateOf<Playlist?>(null)
    val songToDelete = mutableStateOf<Song?>(null)
    val showCrashLogs = mutableStateOf(false)
    val crashLogDetail = mutableStateOf<CrashLogEntry?>(null)
    val showAddFavoriteDialog = mutableStateOf(false)
    /**
     * The manual-add form's text lives here rather than in the dialog, so it is kept while the
     * dialog is closed and reopened unless a handler clears it.
     */
    val favTitle = mutableStateOf("")
    val favArtist = mutableStateOf("")
    val showImportFavoritesDialog = mutableStateOf(false)
    val importFavoritesText = mutableStateOf("")
    val favoriteToDelete = mutableStateOf<Song?>(null)
}

/**
 * remember has no keys, so the state is built once per entry into composition. A sponsor flag
 * stored in LocalStorage counts as verified even when the view model's flag is false.
 */
@Composable
internal fun rememberMineDialogState(viewModel: MusicViewModel): MineDialogState =
    remember { MineDialogState(viewModel.sponsorVerified || LocalStorage.loadSponsorVerified()) }

/**
 * Runs on every recomposition, with each line checking only its own holder. Several dialogs can
 * therefore be composed at once, for example favorites together with its add or delete-confirm
 * dialog.
 */
@Composable
internal fun MineDialogs(viewModel: MusicViewModel, d: MineDialogState, onImportClick: () -> Unit) {
    if (d.showHistory.value) HistoryDialog(viewModel) { d.showHistory.value = false }
    if (d.showFavorites.value) FavoritesDialog(viewModel, d) { d.showFavorites.value = false }
    if (d.showAddFavoriteDialog.value) AddFavoriteDialog(viewModel, d)
    if (d.showImportFavoritesDialog.value) ImportFavoritesDialog(viewModel, d)
    // The captured song is passed together with its holder, so the confirm dialog can act on that
    // song and reset the holder.
    d.favoriteToDelete.value?.let { DeleteFavoriteConfirmDialog(viewModel, it, d.favoriteToDelete) }
    if (d.showCreatePlaylist.value) CreatePlaylistDialog(viewModel) { d.showCreatePlaylist.value = false }
    // These three chain together. PlaylistSongsDialog sets songToDelete or deleteConfirm, and both
    // confirm dialogs also receive the viewingPlaylist holder.
    d.viewingPlaylist.value?.let { PlaylistSongsDialog(viewModel, it, d) }
    d.deleteConfirm.value?.let { DeletePlaylistDialog(viewModel, it, d.deleteConfirm, d.viewingPlaylist) }
    d.songToDelete.value?.let { RemoveSongDialog(viewModel, it, d.viewingPlaylist, d.songToDelete) }
    // Managing plugins opens the plugin manager without clearing showApiConfig, so both stay
    // visible until each is dismissed.
    if (d.showApiConfig.value) ApiConfigDialog(viewModel, onDismiss = { d.showApiConfig.value = false }, onManagePlugins = { d.showPluginManager.value = true })
    if (d.showPluginManager.value) PluginManagerDialog(viewModel) { d.showPluginManager.value = false }
    // The shared isSponsorVerified holder is handed over, so the dialog shows the verified text
    // and can update it.
    if (d.showSponsor.value) SponsorDialog(onDismiss = { d.showSponsor.value = false }, onSponsorVerified = MineScreenSponsorDialogClosure, alreadyVerified = d.isSponsorVerified)
    if (d.showSettings.value) SettingsDialog(viewModel, onDismiss = { d.showSettings.value = false }, onImportClick = onImportClick, onCrashLogs = { d.showCrashLogs.value = true })
    // Logs come from viewModel.crashLogs. Choosing an entry sets crashLogDetail while the list
    // stays open beneath it.
    if (d.showCrashLogs.value) CrashLogListDialog(viewModel, viewModel.crashLogs, onBack = { d.showCrashLogs.value = false }, onDetail = { d.crashLogDetail.value = it })
    d.crashLogDetail.value?.let { CrashLogDetailDialog(it) { d.crashLogDetail.value = null } }
    // Visibility lives on the view model, so this dialog opens whenever anything sets
    // viewModel.showUpgradeDialog.
    if (viewModel.showUpgradeDialog) UpgradeActivationDialog(viewModel) { viewModel.showUpgradeDialog = false }
}

/**
 * Shows the title over the artist, each cut to one line. Tapping the row and tapping the delete
 * icon are separate actions.
 */
@Composable
private fun SongRow(song: Song, onClick: () -> Unit, onRemove: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(song.title, maxLines = 1)
            Text(song.artist, maxLines = 1, style = MaterialTheme.typography.bodySmall)
        }
        IconButton(onClick = onRemove) { Icon(Icons.Filled.Delete, "移除") }
    }
}

/**
 * Lists play history from the view model, capped at 400dp tall. Rows play or remove a single
 * entry, and the clear button is disabled while the history is empty.
 */
@Composable
internal fun HistoryDialog(viewModel: MusicViewModel, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("播放历史") },
        text = {
            if (viewModel.playHistory.isEmpty()) Text("暂无播放记录")
            else LazyColumn(Modifier.heightIn(max = 400.dp)) {
                items(viewModel.playHistory) { song -> SongRow(song, { viewModel.playSong(song) }, { viewModel.removeFromHistory(song) }) }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        dismissButton = { TextButton(onClick = { viewModel.clearHistory() }, enabled = viewModel.playHistory.isNotEmpty()) { Text("清空") } }
    )
}

/**
 * Favorites list with buttons that open the manual-add and text-import dialogs on top. A row's
 * delete icon only sets favoriteToDelete, so removal waits for DeleteFavoriteConfirmDialog.
 */
@Composable
internal fun FavoritesDialog(viewModel: MusicViewModel, d: MineDialogState, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("收藏列表") },
        text = {
            Column {
                Row {
                    TextButton(onClick = { d.showAddFavoriteDialog.value = true }) { Text("手动添加") }
                    TextButton(onClick = { d.showImportFavoritesDialog.value = true }) { Text("从文本导入") }
                }
                if (viewModel.favorites.isEmpty()) Text("暂无收藏")
                else LazyColumn(Modifier.heightIn(max = 400.dp)) {
                    items(viewModel.favorites) { song ->
                        SongRow(song, FavoritesDialogPlaySongClick(viewModel, song), FavoritesDialogShowRemoveConfirmClick(song, d.favoriteToDelete))
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } }
    )
}

/**
 * Add is enabled only once the title is non-blank; the artist may stay empty. Tapping outside and
 * pressing cancel use the same close action.
 */
@Composable
internal fun AddFavoriteDialog(viewModel: MusicViewModel, d: MineDialogState) {
    AlertDialog(
        onDismissRequest = AddFavoriteDialogCloseAction(d.showAddFavoriteDialog),
        title = { Text("手动添加收藏") },
        text = {
            Column {
                OutlinedTextField(d.favTitle.value, AddFavoriteDialogTitleChange(d.favTitle), label = { Text("歌名") }, singleLine = true)
                OutlinedTextField(d.favArtist.value, AddFavoriteDialogArtistChange(d.favArtist), label = { Text("歌手") }, singleLine = true)
            }
        },
        confirmButton = {
            TextButton(onClick = AddFavoriteDialogAddClick(viewModel, d.favTitle, d.favArtist, d.showAddFavoriteDialog), enabled = d.favTitle.value.isNotBlank()) { Text("添加") }
        },
        dismissButton = { TextButton(onClick = AddFavoriteDialogCloseAction(d.showAddFavoriteDialog)) { Text("取消") } }
    )
}

/**
 * Free-text field at least 120dp tall whose placeholder asks for one song per line, written as
 * title - artist. Unlike the add dialog, the import button has no enabled condition.
 */
@Composable
internal fun ImportFavoritesDialog(viewModel: MusicViewModel, d: MineDialogState) {
    AlertDialog(
        onDismissRequest = ImportFavoritesDialogCloseAction(d.showImportFavoritesDialog),
        title = { Text("从文本导入收藏") },
        text = {
            OutlinedTextField(
                d.importFavoritesText.value, ImportFavoritesDialogTextChange(d.importFavoritesText),
                Modifier.heightIn(min = 120.dp), placeholder = { Text("每行一首：歌名 - 歌手") }
            )
        },
        confirmButton = { TextButton(onClick = ImportFavoritesDialogImportClick(viewModel, d.importFavoritesText, d.showImportFavoritesDialog)) { Text("导入") } },
        dismissButton = { TextButton(onClick = ImportFavoritesDialogCloseAction(d.showImportFavoritesDialog)) { Text("取消") } }
    )
}

/**
 * Confirmation step for removing one favorite. The song is fixed when the dialog opens, and the
 * holder is passed so both buttons can act on it.
 */
@Composable
internal fun DeleteFavoriteConfirmDialog(viewModel: MusicViewModel, song: Song, favoriteToDelete: MutableState<Song?>) {
    AlertDialog(
        onDismissRequest = DeleteFavoriteConfirmDialogCloseAction(favoriteToDelete),
        title = { Text("取消收藏") },
        text = { Text("确定将「${song.title}」移出收藏？") },
        confirmButton = { TextButton(onClick = DeleteFavoriteConfirmDialogRemoveClick(viewModel, song, favoriteToDelete)) { Text("确定") } },
        dismissButton = { TextButton(onClick = DeleteFavoriteConfirmDialogCloseAction(favoriteToDelete)) { Text("取消") } }
    )
}

/**
 * The name is remembered locally, so it starts empty each time the dialog is shown, and create
 * stays disabled while the name is blank. PlaylistScreen reuses this dialog with its own flag.
 */
@Composable
internal fun CreatePlaylistDialog(viewModel: MusicViewModel, onDismiss: () -> Unit) {
    val nameState = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("新建歌单") },
        text = { OutlinedTextField(nameState.value, CreatePlaylistDialogNameChange(nameState), label = { Text("歌单名称") }, singleLine = true) },
        confirmButton = {
            TextButton(onClick = CreatePlaylistDialogCreateClick(viewModel, onDismiss, nameState), enabled = nameState.value.isNotBlank()) { Text("创建") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

/** 歌单内歌曲管理：播放、移除歌曲、删除歌单 */
@Composable
internal fun PlaylistSongsDialog(viewModel: MusicViewModel, playlist: Playlist, d: MineDialogState) {
    // The holder keeps the playlist as it was when opened, so it is looked up again by id to show
    // current songs after a removal. If the id is no longer found, the old copy is shown.
    val current = viewModel.userPlaylists.find { it.id == playlist.id } ?: playlist
    AlertDialog(
        onDismissRequest = { d.viewingPlaylist.value = null },
        title = { Text(current.name) },
        text = {
            if (current.songs.isEmpty()) Text("歌单为空")
            else LazyColumn(Modifier.heightIn(max = 400.dp)) {
                items(current.songs) { song -> SongRow(song, { viewModel.playSong(song) }, { d.songToDelete.value = song }) }
            }
        },
        confirmButton = { TextButton(onClick = { d.viewingPlaylist.value = null }) { Text("关闭") } },
        dismissButton = { TextButton(onClick = { d.deleteConfirm.value = current }) { Text("删除歌单") } }
    )
}

/**
 * Both the confirm holder and the viewing holder go to the delete handler, while cancel touches
 * only the confirm holder.
 */
@Composable
internal fun DeletePlaylistDialog(viewModel: MusicViewModel, playlist: Playlist, deleteConfirm: MutableState<Playlist?>, viewingPlaylist: MutableState<Playlist?>) {
    AlertDialog(
        onDismissRequest = DeletePlaylistDialogCloseAction(deleteConfirm),
        title = { Text("删除歌单") },
        text = { Text("确定删除歌单「${playlist.name}」？") },
        confirmButton = { TextButton(onClick = DeletePlaylistDialogDeleteClick(viewModel, playlist, deleteConfirm, viewingPlaylist)) { Text("删除") } },
        dismissButton = { TextButton(onClick = DeletePlaylistDialogCloseAction(deleteConfirm)) { Text("取消") } }
    )
}

/**
 * Cancel clears only songToDelete; the remove handler also receives viewingPlaylist and the song.
 */
@Composable
internal fun RemoveSongDialog(viewModel: MusicViewModel, song: Song, viewingPlaylist: MutableState<Playlist?>, songToDelete: MutableState<Song?>) {
    AlertDialog(
        onDismissRequest = RemoveSongDialogCloseAction(songToDelete),
        title = { Text("移除歌曲") },
        text = { Text("确定从歌单移除「${song.title}」？") },
        confirmButton = { TextButton(onClick = RemoveSongDialogRemoveClick(viewingPlaylist, viewModel, song, songToDelete)) { Text("移除") } },
        dismissButton = { TextButton(onClick = RemoveSongDialogCloseAction(songToDelete)) { Text("取消") } }
    )
}

/**
 * The key text, progress flag and result message are remembered locally and reset whenever the
 * dialog leaves composition. rememberCoroutineScope ties launched work to this dialog, so that
 * work is cancelled when the dialog closes.
 */
@Composable
internal fun SponsorDialog(onDismiss: () -> Unit, onSponsorVerified: () -> Unit, alreadyVerified: MutableState<Boolean>) {
    val scope = rememberCoroutineScope()
    val keyInput = remember { mutableStateOf("") }
    val isVerifying = remember { mutableStateOf(false) }
    val verifyMsg = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("赞助验证") },
        text = {
            Column {
                // The header follows the shared verified holder, so it changes as soon as that
                // holder is updated.
                Text(if (alreadyVerified.value) "已赞助，感谢支持 ❤️" else "输入赞助密钥进行验证")
                OutlinedTextField(keyInput.value, MineScreenSponsorDialogClosure3x1x5x1x1(keyInput), label = { Text("赞助密钥") }, singleLine = true)
                // A spinner shows while verifying. The verify button is disabled then and while
                // the key is blank, which blocks a second submission.
                if (isVerifying.value) CircularProgressIndicator()
                if (verifyMsg.value.isNotEmpty()) Text(verifyMsg.value)
            }
        },
        confirmButton = {
            TextButton(
                onClick = MineScreenSponsorDialogClosure3x1x5x2(scope, isVerifying, verifyMsg, keyInput, onSponsorVerified, alreadyVerified),
                enabled = !isVerifying.value && keyInput.value.isNotBlank()
            ) { Text("验证") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("关闭") } }
    )
}

/**
 * The logs list is passed separately from the view model. Clearing is disabled when the list is
 * empty, and the clear handler also receives onBack.
 */
@Composable
internal fun CrashLogListDialog(viewModel: MusicViewModel, logs: List<CrashLogEntry>, onBack: () -> Unit, onDetail: (CrashLogEntry) -> Unit) {
    AlertDialog(
        onDismissRequest = onBack,
        title = { Text("崩溃日志") },
        text = {
            if (logs.isEmpty()) Text("暂无崩溃日志")
            else LazyColumn(Modifier.heightIn(max = 400.dp), content = CrashLogListDialogLogItems(logs, onDetail))
        },
        confirmButton = { TextButton(onClick = onBack) { Text("关闭") } },
        dismissButton = { TextButton(onClick = CrashLogListDialogClearLogsClick(viewModel, onBack), enabled = logs.isNotEmpty()) { Text("清空") } }
    )
}

/**
 * The clipboard manager and context are read here during composition, because composition locals
 * cannot be read inside the click callback.
 */
@Composable
internal fun CrashLogDetailDialog(entry: CrashLogEntry, onBack: () -> Unit) {
    val clipboardManager = LocalClipboardManager.current
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onBack,
        title = { Text("日志详情") },
        text = {
            Box(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
                Text(entry.content, style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = { TextButton(onClick = CrashLogDetailDialogCopyLogClick(clipboardManager, entry, context)) { Text("复制") } },
        dismissButton = { TextButton(onClick = onBack) { Text("返回") } }
    )
}

/** 升级激活三步：验证群成员 → 申请激活码 → 输入激活码 */
@Composable
internal fun UpgradeActivationDialog(viewModel: MusicViewModel, onDismiss: () -> Unit) {
    // The step is 1, 2 or 3 and lasts only while the dialog stays composed, so reopening starts at
    // step 1. The QQ field is prefilled from LocalStorage.
    val step = remember { mutableStateOf(1) }
    val qqInput = remember { mutableStateOf(LocalStorage.loadUpgradeQq()) }
    val codeInput = remember { mutableStateOf("") }
    // Once the view model reports activation, the effect keyed on Unit runs one time with a block
    // built from onDismiss.
    if (viewModel.upgradeActivated) LaunchedEffect(Unit, MineScreenUpgradeActivationDialogClosure4x1x5x1x1(onDismiss))
    // While loading, the verify, apply and activate buttons are disabled and a spinner shows; the
    // next and back buttons stay active.
    val idle = !viewModel.isUpgradeActivationLoading
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("升级激活") },
        text = {
            Column {
                // Any step value other than 1 or 2 reads as step 3.
                Text(
                    when (step.value) {
                        1 -> "第 1 步：验证 QQ 群成员身份"
                        2 -> "第 2 步：申请激活码"
                        else -> "第 3 步：输入激活码"
                    }
                )
                // Steps 1 and 2 both edit the QQ number; step 3 swaps in the activation code
                // field.
                if (step.value < 3) {
                    OutlinedTextField(qqInput.value, MineScreenUpgradeActivationDialogClosure4x1x1x1(qqInput), label = { Text("QQ号") }, singleLine = true)
                } else {
                    OutlinedTextField(codeInput.value, MineScreenUpgradeActivationDialogClosure4x1x4x1(codeInput), label = { Text("激活码") }, singleLine = true)
                }
                if (!idle) CircularProgressIndicator()
                // The view model's message is shown under whichever step is active.
                viewModel.upgradeActivationMsg?.let { Text(it) }
            }
        },
        confirmButton = {
            Row {
                when (step.value) {
                    1 -> {
                        TextButton(onClick = MineScreenUpgradeActivationDialogClosure1x2(viewModel, qqInput), enabled = idle && qqInput.value.isNotBlank()) { Text("验证") }
                        // Next is not gated on verification here; its handler receives the step
                        // holder and decides whether to advance.
                        TextButton(onClick = MineScreenUpgradeActivationDialogClosure1x1(viewModel, step)) { Text("下一步") }
                    }
                    2 -> {
                        TextButton(onClick = MineScreenUpgradeActivationDialogClosure1x3x2(viewModel, qqInput), enabled = idle && qqInput.value.isNotBlank()) { Text("申请") }
                        TextButton(onClick = MineScreenUpgradeActivationDialogClosure1x3x1(viewModel, step)) { Text("下一步") }
                    }
                    else -> TextButton(onClick = MineScreenUpgradeActivationDialogClosure1x4(viewModel, codeInput), enabled = idle && codeInput.value.isNotBlank()) { Text("激活") }
                }
            }
        },
        dismissButton = {
            if (step.value > 1) TextButton(onClick = MineScreenUpgradeActivationDialogClosure2x1(viewModel, step)) { Text("上一步") }
            else TextButton(onClick = onDismiss) { Text("取消") }
        }
    )
}
