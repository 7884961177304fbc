/*
 * Collects a share link or playlist id and passes it to importPlaylistFromLink, which reports the
 * new playlist id through onImportSuccess. Loading and error state come from the view model.
 */
package com.renvotia.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvotia.app.viewmodel.MusicViewModel

/** 从 QQ音乐 / 网易云 分享链接或歌单 ID 导入歌单。 */
@Composable
fun ImportPlaylistScreen(viewModel: MusicViewModel, onBack: () -> Unit, onImportSuccess: (Long) -> Unit) {
    // rememberSaveable keeps the typed text across configuration changes.
    var input by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        BackTitleBar("导入歌单", onBack)
        Column(Modifier.padding(16.dp)) {
            Text("粘贴 QQ音乐 或 网易云 的歌单分享链接，或输入歌单 ID", style = MaterialTheme.typography.bodyMedium)
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                label = { Text("分享链接或歌单 ID") },
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp)
            )
            // The input is trimmed before import. The button stays disabled while the text is
            // blank or an import is running, so a second import cannot start.
            Button(
                onClick = { viewModel.importPlaylistFromLink(input.trim(), onImportSuccess) },
                enabled = input.isNotBlank() && !viewModel.importPlaylistLoading
            ) { Text(if (viewModel.importPlaylistLoading) "导入中…" else "导入") }
            // The error text appears only while the view model holds one.
            viewModel.importPlaylistError?.let {
                Text(it, Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
