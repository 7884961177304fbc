/*
 * Builds the full-screen player: spectrum background, title bar, cover, a lyrics area chosen by
 * viewModel.playerStyle, action buttons and transport controls, plus a queue/history overlay and
 * two playlist dialogs drawn on top while their flags are set. Those flags are remembered in
 * PlayerScreen and handed to small click classes, which flip them after calling the view model.
 * Both lyric lists center the current line through scrollLyricToCenter. The bottom slider follows
 * playback progress except while it is dragged, and it seeks on release.
 */
package com.renvotia.app.ui.screens

import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.renvotia.app.data.model.LyricLine
import com.renvotia.app.data.model.LyricWord
import com.renvotia.app.ui.theme.NebulaViolet
import com.renvotia.app.viewmodel.MusicViewModel
import kotlin.math.abs

/**
 * Number of spectrum bars; it sizes the smoothed-height and band-index arrays and divides the
 * canvas width into equal slots.
 */
private const val BAR_COUNT = 32
/**
 * The tab labels also serve as the selection value stored in selectedTab, so the two strings must
 * stay distinct.
 */
private const val TAB_QUEUE = "播放队列"
private const val TAB_HISTORY = "播放历史"

/**
 * Treats 0 as "no color set" and falls back to default, so a fully transparent black (ARGB 0) can
 * never be chosen through these settings; any other value is used as-is.
 */
private fun colorOr(argb: Int, default: Color) = if (argb != 0) Color(argb) else default

/**
 * Minutes are not wrapped into hours and seconds always take two digits: 125_000 ms gives "2:05"
 * and 3_723_000 ms gives "62:03".
 */
private fun formatTime(ms: Long) = "%d:%02d".format(ms / 60_000, ms / 1000 % 60)

/**
 * Reads song, style and lyrics from the view model on each recomposition; the four remembered
 * flags survive recomposition but are lost when PlayerScreen leaves composition.
 */
@Composable
fun PlayerScreen(viewModel: MusicViewModel, onBack: () -> Unit) {
    // Null when nothing is playing; the header, the like and add buttons and the add dialog each
    // handle that case.
    val song = viewModel.currentSong
    val style = viewModel.playerStyle
    val lyrics = viewModel.lyrics
    val showQueue = remember { mutableStateOf(false) }
    // The tab choice is kept at screen level, so closing and reopening the overlay returns to the
    // last tab.
    val selectedTab = remember { mutableStateOf(TAB_QUEUE) }
    val showAddToPlaylist = remember { mutableStateOf(false) }
    // showAddToPlaylist and showNewPlaylist hand off to each other: the add dialog can open the
    // new-playlist dialog, and a successful create reopens the add dialog.
    val showNewPlaylist = remember { mutableStateOf(false) }
    // Accent from the adaptive palette, with NebulaViolet when unset; it is reused for the liked
    // heart, the selected tab, the slider and the spectrum bars.
    val primary = colorOr(viewModel.adaptivePrimaryArgb, NebulaViolet)
    // Box children paint in order, so the spectrum sits behind the column and the queue overlay
    // added later in this Box covers it.
    Box(Modifier.fillMaxSize().background(colorOr(viewModel.adaptiveBgArgb, Color(0xFF121212)))) {
        // Fills the whole box behind the content, with bars in the accent color.
        LyricBackgroundEffect(viewModel, primary, Modifier.fillMaxSize())
        Column(Modifier.fillMaxSize().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = Color.White) }
                Column(Modifier.weight(1f)) {
                    Text(song?.title ?: "未在播放", color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(song?.artist ?: "", color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp, maxLines = 1)
                }
            }
            // IMMERSIVE drops the cover entirely; MINIMAL gets a 280dp cover and every other style
            // a 200dp one.
            if (style != MusicViewModel.PlayerStyle.IMMERSIVE) {
                AsyncImage(
                    model = song?.coverUrl,
                    contentDescription = "封面",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.padding(vertical = 12.dp)
                        .size(if (style == MusicViewModel.PlayerStyle.MINIMAL) 280.dp else 200.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White.copy(alpha = 0.08f))
                )
            }
            // weight(1f) gives the lyrics area whatever height is left after the header, cover,
            // buttons and controls, and the lyric lists measure that height as containerHeight.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Any style not matched by the branches, including IMMERSIVE, falls to the else
                // branch: LyricsViewImmersive with a base font size of 18, line taps seeking to
                // the line's timeMs, and both lyric colors defaulting to white.
                when {
                    // Branch order matters: MINIMAL is tested before the empty check, so it shows
                    // nothing rather than the no-lyrics placeholder.
                    style == MusicViewModel.PlayerStyle.MINIMAL -> Unit
                    lyrics.isEmpty() -> Text("暂无歌词", color = Color.White.copy(alpha = 0.6f))
                    // COVER passes positionMs through a lambda, so the position is read wherever
                    // the list calls it instead of being fixed at this composition.
                    style == MusicViewModel.PlayerStyle.COVER -> CoverLyricsListView(
                        lyrics, viewModel.currentLyricIndex, { viewModel.positionMs.toFloat() }, Modifier.fillMaxSize()
                    )
                    else -> LyricsViewImmersive(
                        lyrics, viewModel.currentLyricIndex, { line -> viewModel.seekTo(line.timeMs) }, 18f,
                        colorOr(viewModel.lyricCurrentColor, Color.White), colorOr(viewModel.lyricNormalColor, Color.White),
                        Modifier.fillMaxSize()
                    )
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                // Like and add-to-playlist need a song, so they appear only when one is present;
                // the queue button is always shown.
                if (song != null) {
                    IconButton(onClick = { viewModel.toggleLike(song) }) {
                        // Read inside the button content, so the icon follows isFavorite on every
                        // recomposition.
                        val liked = viewModel.isFavorite(song)
                        Icon(if (liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, "喜欢", tint = if (liked) primary else Color.White)
                    }
                    IconButton(onClick = { showAddToPlaylist.value = true }) {
                        Icon(Icons.AutoMirrored.Filled.PlaylistAdd, "添加到歌单", tint = Color.White)
                    }
                }
                IconButton(onClick = { showQueue.value = true }) { Icon(Icons.AutoMirrored.Filled.QueueMusic, "播放列表", tint = Color.White) }
            }
            MinimalBottomControls(viewModel, primary)
        }
        // Full-screen overlay with alpha 0xF2 (242/255, about 95% opaque) that covers the player
        // while showQueue is set.
        if (showQueue.value) {
            // Making the overlay clickable gives it pointer input of its own, so taps on its empty
            // areas land on it and do not reach the player controls underneath.
            Column(
                Modifier.fillMaxSize().background(Color(0xF2121212))
                    .clickable(onClick = PlayerScreenQueueOverlayNoOpClick).padding(16.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Tabs are drawn in a fixed order, and the selected one is tinted with the
                    // accent by comparing strings.
                    for (tab in listOf(TAB_QUEUE, TAB_HISTORY)) {
                        TextButton(onClick = PlayerScreenSelectTabClick(tab, selectedTab)) {
                            Text(tab, color = if (selectedTab.value == tab) primary else Color.White.copy(alpha = 0.6f))
                        }
                    }
                    Spacer(Modifier.weight(1f))
                    IconButton(onClick = { showQueue.value = false }) { Icon(Icons.Filled.Close, "关闭", tint = Color.White) }
                }
                Row {
                    // These two bulk buttons appear above both tabs, not only above the queue tab.
                    TextButton(onClick = PlayerScreenLikeAllQueueClick(viewModel)) { Text("全部喜欢") }
                    TextButton(onClick = PlayerScreenQueueShowAddToPlaylistClick(viewModel, showAddToPlaylist)) { Text("加入歌单") }
                }
                if (selectedTab.value == TAB_QUEUE) {
                    // Queue rows come from PlayerScreenQueueListItems, using the queue list read
                    // at this composition; history rows are built inline below.
                    LazyColumn(Modifier.weight(1f), content = PlayerScreenQueueListItems(viewModel.queue, viewModel, showQueue))
                } else {
                    val history = viewModel.playHistory
                    LazyColumn(Modifier.weight(1f)) {
                        // Keys are row indices, so repeated plays of the same song in history
                        // never clash, but removing a row changes the keys of every row after it.
                        items(
                            count = history.size,
                            key = PlayerScreenHistoryItemKey({ index, _ -> index }, history)
                        ) { index ->
                            val item = history[index]
                            // Tapping a row goes through PlayerScreenHistoryPlaySongClick, which
                            // plays that song and closes the overlay.
                            Row(
                                Modifier.fillMaxWidth()
                                    .clickable(onClick = PlayerScreenHistoryPlaySongClick(viewModel, item, showQueue))
                                    .padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(item.title, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Text(item.artist, color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp, maxLines = 1)
                                }
                                // The icon button consumes its own taps, so pressing it does not
                                // also fire the row's play click.
                                IconButton(onClick = PlayerScreenHistoryRemoveSongClick(viewModel, item)) {
                                    Icon(Icons.Filled.Close, "移除", tint = Color.White.copy(alpha = 0.5f))
                                }
                            }
                        }
                    }
                }
            }
        }
        // Shown only while there is a current song, because each row adds that song.
        if (showAddToPlaylist.value && song != null) {
            AlertDialog(
                onDismissRequest = { showAddToPlaylist.value = false },
                title = { Text("添加到歌单") },
                text = {
                    LazyColumn(Modifier.heightIn(max = 320.dp), content = PlayerScreenAddToPlaylistItems(viewModel, song, showAddToPlaylist))
                },
                confirmButton = {
                    TextButton(onClick = PlayerScreenNewPlaylistClick(showAddToPlaylist, showNewPlaylist)) { Text("新建歌单") }
                },
                dismissButton = { TextButton(onClick = { showAddToPlaylist.value = false }) { Text("取消") } }
            )
        }
        if (showNewPlaylist.value) {
            // Remembered inside the if, so the typed name is discarded whenever the dialog closes,
            // and the next open starts empty.
            val name = remember { mutableStateOf("") }
            AlertDialog(
                onDismissRequest = { showNewPlaylist.value = false },
                title = { Text("新建歌单") },
                text = {
                    OutlinedTextField(value = name.value, onValueChange = { name.value = it }, label = { Text("歌单名称") }, singleLine = true)
                },
                confirmButton = {
                    TextButton(onClick = {
                        if (name.value.isNotBlank()) {
                            // Blank or whitespace-only names are ignored and the dialog stays
                            // open; accepted names are trimmed, so "  Rock " becomes "Rock".
                            viewModel.createPlaylist(name.value.trim())
                            showNewPlaylist.value = false
                            // Returning to the add dialog lets the new playlist be picked straight
                            // away; if no song is playing, that dialog stays hidden.
                            showAddToPlaylist.value = true
                        }
                    }) { Text("创建") }
                },
                dismissButton = { TextButton(onClick = { showNewPlaylist.value = false }) { Text("取消") } }
            )
        }
    }
}

/** 把第 index 行滚动到列表垂直居中；首次布局或跳得远时直接定位。 */
internal suspend fun scrollLyricToCenter(
    lyrics: List<LyricLine>,
    listState: LazyListState,
    containerHeight: MutableIntState,
    lastScrolledIndex: MutableIntState,
    autoScrolling: MutableState<Boolean>,
    isFirstLayout: MutableState<Boolean>,
    index: Int
) {
    // Returns early for -1 (no current line) and for indexes past the end, which includes every
    // index when lyrics is empty.
    if (index !in lyrics.indices) return
    // Height is known only for an item that is currently laid out; otherwise 0 is used, and the
    // line's top, not its middle, lands at the center.
    val itemHeight = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }?.size ?: 0
    // A negative offset pushes the item down from the top. With container 800 and item 60 the
    // offset is -370, so the item spans 370 to 430 around the midpoint 400.
    val offset = -(containerHeight.intValue - itemHeight) / 2
    // Stays true for the whole programmatic scroll; this flag is handed, together with
    // userScrolling, to ScrollStateCollector.
    autoScrolling.value = true
    try {
        // Example: if the last centered line is 3 and the new index is 12, the gap is 9 > 8, so
        // the list jumps; from 3 to 10 (gap 7) it animates.
        if (isFirstLayout.value || abs(index - lastScrolledIndex.intValue) > 8) {
            listState.scrollToItem(index, offset)
            // Cleared only after an instant scroll, so the first centering is never animated.
            isFirstLayout.value = false
        } else {
            // Suspends until the animation ends, and throws CancellationException if the calling
            // effect restarts first.
            listState.animateScrollToItem(index, offset)
        }
        // Skipped on cancellation, so the next distance check measures from the last completed
        // scroll.
        lastScrolledIndex.intValue = index
    } finally {
        // Runs on completion and on cancellation alike, so the flag cannot stay true after an
        // interrupted scroll.
        autoScrolling.value = false
    }
}

/**
 * Keeps the current line centered unless the user is scrolling; its scroll and layout state are
 * remembered here and shared by reference with the effect and item-content classes.
 */
@Composable
fun LyricsViewImmersive(
    lyrics: List<LyricLine>,
    currentIndex: Int,
    onLyricSeek: ((LyricLine) -> Unit)?,
    baseFontSize: Float,
    currentColor: Color,
    normalColor: Color,
    modifier: Modifier = Modifier
) {
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    val userScrolling = remember { mutableStateOf(false) }
    val autoScrolling = remember { mutableStateOf(false) }
    val isFirstLayout = remember { mutableStateOf(true) }
    // Set by onSizeChanged on the list; it is 0 until the first layout, and each change re-runs
    // the centering effect.
    val containerHeight = remember { mutableIntStateOf(0) }
    // -1 means nothing has been centered yet; isFirstLayout forces the first scroll to jump
    // anyway.
    val lastScrolledIndex = remember { mutableIntStateOf(-1) }
    // Keyed on listState, so one collector runs for the list's lifetime and feeds the list's
    // scroll signal into ScrollStateCollector.
    LaunchedEffect(listState) {
        snapshotFlow(LyricScrollInProgressSelector(listState))
            .collect(ScrollStateCollector(listState, autoScrolling, userScrolling))
    }
    // The centering effect exists only while the user is not scrolling. When userScrolling turns
    // true, the effect leaves composition and is cancelled; when it turns false, the effect starts
    // again and recenters on the current line.
    if (!userScrolling.value) {
        // The keys restart centering for a new line, a new lyrics list or a resize of the list.
        LaunchedEffect(
            currentIndex, lyrics, containerHeight.intValue,
            block = LyricsViewImmersiveCenterCurrentLineEffect(
                currentIndex, lyrics, listState, containerHeight, lastScrolledIndex, autoScrolling, isFirstLayout
            )
        )
    }
    LazyColumn(modifier.onSizeChanged { containerHeight.intValue = it.height }, state = listState) {
        // Built on each LazyColumn content pass and shared by all items; it receives the coroutine
        // scope and every shared state object, so the items work on the same flags as the effects
        // above.
        val itemContent = LyricsViewImmersiveLyricLineItem(
            lyrics, currentIndex, onLyricSeek, coroutineScope, userScrolling, listState, containerHeight,
            lastScrolledIndex, autoScrolling, isFirstLayout, baseFontSize, currentColor, normalColor
        )
        // Keys come from LyricsViewImmersiveLineKey over lyrics and must be unique per line,
        // because LazyColumn rejects duplicate keys.
        items(count = lyrics.size, key = LyricsViewImmersiveLineKey(lyrics)) { index -> itemContent(this, index) }
    }
}

@Composable
fun CoverLyricsListView(
    lyrics: List<LyricLine>,
    currentIndex: Int,
    activePositionProvider: () -> Float,
    modifier: Modifier = Modifier
) {
    val listState = rememberLazyListState()
    val userScrolling = remember { mutableStateOf(false) }
    val autoScrolling = remember { mutableStateOf(false) }
    val isFirstLayout = remember { mutableStateOf(true) }
    val containerHeight = remember { mutableIntStateOf(0) }
    val lastScrolledIndex = remember { mutableIntStateOf(-1) }
    // Starts at -1 and is one shared object for every row's content.
    val seekTargetIndex = remember { mutableIntStateOf(-1) }
    // rememberUpdatedState keeps one State object whose value tracks currentIndex < 0, so item
    // content holding it always reads the latest intro flag.
    val isInIntro = rememberUpdatedState(currentIndex < 0)
    val effectiveIndex = currentIndex.coerceAtLeast(0)
    // True if at least one line carries word timings; it is recomputed over the whole list on each
    // recomposition.
    val hasWordLyrics = lyrics.any { it.words.isNotEmpty() }
    LaunchedEffect(listState) {
        snapshotFlow(LyricScrollInProgressSelector(listState))
            .collect(ScrollStateCollector(listState, autoScrolling, userScrolling))
    }
    // userScrolling is a key here, so starting a scroll cancels a running centering and ending one
    // restarts it; the check inside skips centering while the user holds the list.
    LaunchedEffect(effectiveIndex, lyrics, containerHeight.intValue, userScrolling.value) {
        if (!userScrolling.value) {
            scrollLyricToCenter(lyrics, listState, containerHeight, lastScrolledIndex, autoScrolling, isFirstLayout, effectiveIndex)
        }
    }
    LazyColumn(modifier.onSizeChanged { containerHeight.intValue = it.height }, state = listState) {
        val itemContent = CoverLyricsListViewLyricLineItem(
            lyrics, effectiveIndex, isInIntro, userScrolling, seekTargetIndex, hasWordLyrics, activePositionProvider
        )
        // No key is given, so rows are identified by position.
        items(count = lyrics.size) { index -> itemContent(this, index) }
    }
}

/** 逐字高亮：已唱部分渐变为 activeColor。activePositionProvider 返回当前播放位置（毫秒）。 */
@Composable
fun KaraokeLyricLine(
    text: String,
    words: List<LyricWord>,
    activePositionProvider: () -> Float,
    activeColor: Color,
    inactiveColor: Color,
    style: TextStyle,
    modifier: Modifier,
    textAlign: TextAlign
) {
    // Read once during composition, so the colors refresh only when this composable recomposes.
    val pos = activePositionProvider()
    val annotated = buildAnnotatedString {
        // Without words, the plain text is appended with no span and takes the style's color; when
        // words exist, text is not used at all.
        if (words.isEmpty()) append(text)
        for (w in words) {
            // The fill is linear: start 1000, duration 500 and position 1250 give 0.5, a color
            // halfway between inactive and active; before the start it is 0 and after the end 1. A
            // word with no positive duration switches fully at its start.
            val f = if (w.durationMs > 0) ((pos - w.startMs) / w.durationMs).coerceIn(0f, 1f) else if (pos >= w.startMs) 1f else 0f
            withStyle(SpanStyle(color = lerp(inactiveColor, activeColor, f))) { append(w.text) }
        }
    }
    Text(annotated, modifier = modifier, textAlign = textAlign, style = style)
}

/**
 * Slider, time labels and previous / play-pause / next buttons, all driven by the view model.
 */
@Composable
fun MinimalBottomControls(viewModel: MusicViewModel, accent: Color) {
    val isDragging = remember { mutableStateOf(false) }
    // The slider's value in its default 0..1 range; it mirrors viewModel.progress except while
    // isDragging.
    val dragValue = remember { mutableFloatStateOf(0f) }
    // The collector drops progress values during a drag, so playback does not pull the thumb back.
    // snapshotFlow emits only on change, so after release the thumb keeps the dropped value until
    // progress changes again.
    LaunchedEffect(viewModel) {
        snapshotFlow(MinimalBottomControlsProgressSelector(viewModel))
            .collect(MinimalBottomControlsProgressCollector(isDragging, dragValue))
    }
    Column(Modifier.fillMaxWidth()) {
        // Release clears dragging, then seeks to fraction × duration: 0.25 of 240_000 ms seeks to
        // 60_000 ms.
        Slider(
            value = dragValue.floatValue,
            onValueChange = {
                isDragging.value = true
                dragValue.floatValue = it
            },
            onValueChangeFinished = {
                isDragging.value = false
                viewModel.seekTo((dragValue.floatValue * viewModel.durationMs).toLong())
            },
            colors = SliderDefaults.colors(thumbColor = accent, activeTrackColor = accent)
        )
        Row(Modifier.fillMaxWidth()) {
            // While dragging, the left label previews the target time (0.25 × 240_000 gives
            // "1:00") instead of showing positionMs.
            val shownMs = if (isDragging.value) (dragValue.floatValue * viewModel.durationMs).toLong() else viewModel.positionMs
            Text(formatTime(shownMs), color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            Text(formatTime(viewModel.durationMs), color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { viewModel.playPrevious() }) { Icon(Icons.Filled.SkipPrevious, "上一首", tint = Color.White) }
            // The main button has a 64dp touch target and a 48dp icon; both the icon and its label
            // follow isPlaying.
            IconButton(onClick = { viewModel.togglePlayPause() }, modifier = Modifier.size(64.dp)) {
                Icon(
                    if (viewModel.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    if (viewModel.isPlaying) "暂停" else "播放",
                    tint = Color.White,
                    modifier = Modifier.size(48.dp)
                )
            }
            IconButton(onClick = { viewModel.playNext() }) { Icon(Icons.Filled.SkipNext, "下一首", tint = Color.White) }
        }
    }
}

/** 背景频谱：每帧由 LyricBackgroundEffectSpectrumFrameCallback 更新条高，再画到底部。 */
@Composable
fun LyricBackgroundEffect(viewModel: MusicViewModel, barColor: Color, modifier: Modifier = Modifier) {
    // Plain arrays are not snapshot state, so writes to them by the frame callback cause no
    // recomposition; frameTick supplies the redraw signal.
    val beatMultRef = remember { floatArrayOf(1f) }
    val smoothedBars = remember { FloatArray(BAR_COUNT) }
    // Band indices 0, 2, 4 … 62: every second band, one per bar.
    val barBandIndices = remember { IntArray(BAR_COUNT) { it * 2 } }
    val smoothAmp = remember { mutableFloatStateOf(0f) }
    val lastBeatMs = remember { mutableLongStateOf(0L) }
    val frameTick = remember { mutableLongStateOf(0L) }
    // Runs once per viewModel and loops until the effect is cancelled; each pass waits for the
    // next frame, runs the callback, then increments frameTick.
    LaunchedEffect(viewModel) {
        val onFrame = LyricBackgroundEffectSpectrumFrameCallback(viewModel, beatMultRef, smoothedBars, barBandIndices, smoothAmp, lastBeatMs)
        while (true) {
            // Suspends until the next frame and calls onFrame with that frame's time in
            // nanoseconds.
            withInfiniteAnimationFrameNanos(onFrame)
            frameTick.longValue++
        }
    }
    Canvas(modifier) {
        // Reading frameTick makes the draw block observe it, so each increment redraws the bars
        // from the updated arrays; the counter starts at 0 and only counts up, so the early return
        // is not taken.
        if (frameTick.longValue < 0) return@Canvas
        // Each bar takes 70% of its slot, inset 15% on each side: a width of 320 gives 10px slots
        // and 7px bars starting at i*10+1.5.
        val barWidth = size.width / BAR_COUNT
        for (i in 0 until BAR_COUNT) {
            // A value of 1 reaches 35% of the canvas height, drawn up from the bottom edge; height
            // 800 with value 0.5 gives a 140px bar.
            val h = smoothedBars[i] * size.height * 0.35f
            drawRect(barColor.copy(alpha = 0.25f), Offset(i * barWidth + barWidth * 0.15f, size.height - h), Size(barWidth * 0.7f, h))
        }
    }
}
