/*
 * Shows the current song as a compact bar with progress, cover, title, play/pause and a queue
 * button, and lets the user swipe the bar sideways to change tracks. Drag state lives in
 * remembered Compose states that are shared with the drag start and drag end action classes. While
 * a finger is down, the row follows dragOffsetPx directly; after release, settleOffsetAnim takes
 * over and animates the row. Tapping the row calls onClick.
 */
package com.renvotia.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.renvotia.app.data.LocalStorage
import com.renvotia.app.viewmodel.MusicViewModel
import kotlinx.coroutines.launch

@Composable
fun MiniPlayer(viewModel: MusicViewModel, onClick: () -> Unit, onQueueClick: () -> Unit = MiniPlayerNoOpQueueClick) {
    // Returning before any remember call means the drag state is discarded while no song is loaded
    // and starts fresh when one appears.
    val song = viewModel.currentSong ?: return
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // A release at least 72.dp to either side switches tracks; 360.dp is the slide distance used
    // only while the container width is still 0.
    val swipeThresholdPx = with(density) { 72.dp.toPx() }
    val commitOffsetPx = with(density) { 360.dp.toPx() }
    // Drives the row whenever no finger is down. Drag start stops it and copies its value into
    // dragOffsetPx, so grabbing the row mid-animation continues from where it is.
    val settleOffsetAnim = remember { Animatable(0f) }
    // Read once from storage. The first drag hides the guide and saves the flag, so the hint shows
    // only until the user has swiped once.
    val showSwipeGuide = remember { mutableStateOf(!LocalStorage.loadMiniPlayerSwipeHintShown()) }
    // Added to the settle offset whenever no drag is active; drag start resets it to 0.
    val guideTargetOffsetPx = remember { mutableFloatStateOf(0f) }
    val isSettling = remember { mutableStateOf(false) }
    val isDragging = remember { mutableStateOf(false) }
    val dragOffsetPx = remember { mutableFloatStateOf(0f) }
    val containerWidthPx = remember { mutableFloatStateOf(0f) }
    val dragHintText = remember { mutableStateOf("左滑下一首 · 右滑上一首") }

    Column(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .onSizeChanged { containerWidthPx.floatValue = it.width.toFloat() }
            .pointerInput(Unit) {
                // Keyed on Unit, so the detector and the action objects built here live as long as
                // this composable and see later changes only through the shared state holders.
                detectHorizontalDragGestures(
                    onDragStart = MiniPlayerSwipeDragStartAction(
                        scope, settleOffsetAnim, showSwipeGuide, guideTargetOffsetPx,
                        isSettling, isDragging, dragOffsetPx, dragHintText
                    ),
                    onDragEnd = MiniPlayerSwipeDragEndAction(
                        commitOffsetPx, scope, dragOffsetPx, isDragging, isSettling,
                        containerWidthPx, settleOffsetAnim, swipeThresholdPx, viewModel, dragHintText
                    ),
                    onDragCancel = {
                        val releaseOffset = dragOffsetPx.floatValue
                        isDragging.value = false
                        dragOffsetPx.floatValue = 0f
                        isSettling.value = true
                        scope.launch {
                            // Starting the animation at the release offset lets the row spring
                            // back from where it was let go. A cancelled drag never switches
                            // tracks.
                            settleOffsetAnim.snapTo(releaseOffset)
                            MiniPlayerSwipeCancelSettleEffect(settleOffsetAnim, isSettling, dragHintText)(this)
                        }
                    },
                    onHorizontalDrag = { change, amount ->
                        change.consume()
                        dragOffsetPx.floatValue += amount
                    }
                )
            }
    ) {
        LinearProgressIndicator(progress = { viewModel.progress }, modifier = Modifier.fillMaxWidth())
        Row(
            Modifier
                .fillMaxWidth()
                .graphicsLayer {
                    // While dragging, the raw finger offset moves the row; afterwards the animated
                    // offset plus the guide offset moves it.
                    translationX = if (isDragging.value) dragOffsetPx.floatValue
                    else settleOffsetAnim.value + guideTargetOffsetPx.floatValue
                }
                .clickable(onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AsyncImage(
                model = song.coverUrl,
                contentDescription = null,
                modifier = Modifier.size(44.dp).clip(RoundedCornerShape(6.dp))
            )
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(song.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
                // Hint text replaces the artist while dragging, while settling, or while the
                // first-run guide is shown.
                Text(
                    if (isDragging.value || isSettling.value || showSwipeGuide.value) dragHintText.value else song.artist,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            IconButton(onClick = { viewModel.togglePlayPause() }) {
                Icon(
                    if (viewModel.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (viewModel.isPlaying) "暂停" else "播放"
                )
            }
            IconButton(onClick = onQueueClick) {
                Icon(Icons.AutoMirrored.Filled.QueueMusic, contentDescription = "播放队列")
            }
        }
    }
}
