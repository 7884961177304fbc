/*
 * Shows the play queue in a modal bottom sheet while visible is true, with the queue size in the
 * header.
 */
package com.renvotia.app.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.renvotia.app.ui.screens.PlayerScreenQueueListItems
import com.renvotia.app.viewmodel.MusicViewModel

// The queue list is the player screen's queue list (play, remove, clear); picking a song closes the sheet
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QueueBottomSheet(viewModel: MusicViewModel, visible: Boolean, onDismiss: () -> Unit) {
    // Returning early while hidden drops the remembered flag, so each reopening starts with it set
    // to true.
    if (!visible) return
    // This flag is handed to the shared queue list items; when they set it to false, the effect
    // below calls onDismiss.
    val showQueue = remember { mutableStateOf(true) }
    // Keyed on the flag, so the effect reruns on each change and dismisses only once the flag
    // turns false.
    LaunchedEffect(showQueue.value) { if (!showQueue.value) onDismiss() }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color(0xFF1E1E1E)) {
        Text("播放队列 (${viewModel.queue.size})", color = Color.White, modifier = Modifier.padding(16.dp))
        LazyColumn(content = PlayerScreenQueueListItems(viewModel.queue, viewModel, showQueue))
    }
}
