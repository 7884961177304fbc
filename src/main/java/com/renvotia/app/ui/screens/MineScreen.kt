/*
 * Builds the Compose UI for a personal library page and three private tab layouts: discovery,
 * favorites and a social feed. MineScreen reads the user's playlists from MusicViewModel and keeps
 * every dialog flag in one holder from rememberMineDialogState. It hands that holder both to
 * LibraryCardGrid and to MineDialogs, and clicks on the page write flags into the same holder.
 * Navigation leaves the page only through the callback parameters, such as onPlaylistClick with a
 * playlist id. TabFavorites derives album groups from the favorites list on each recomposition,
 * while TabDiscover and TabSocial keep their selected chips in rememberSaveable state and lay out
 * fixed label lists.
 */
package com.renvotia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CardMembership
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.renvotia.app.R
import com.renvotia.app.security.CriticalUiProtector
import com.renvotia.app.viewmodel.MusicViewModel

/**
 * Entry composable for the library page. The viewModel default comes from viewModel(), which
 * returns the instance scoped to the nearest ViewModelStoreOwner, so callers that omit it get the
 * same MusicViewModel as other composables under that owner. Each callback is invoked straight
 * from a click handler. onImportClick is used by the import button and is also passed on to
 * MineDialogs.
 */
@Composable
public fun MineScreen(
    modifier: Modifier = Modifier,
    viewModel: MusicViewModel = viewModel(),
    onNavigateToSearch: () -> Unit,
    onPlaylistClick: (Long) -> Unit,
    onImportClick: () -> Unit,
    onDownloadsClick: () -> Unit
) {
    // Read on each composition. The LazyColumn below iterates this same list, so the first-row
    // styling always follows the list's current order.
    val userPlaylists = viewModel.userPlaylists
    // remember keeps the value computed on the first composition, so the day count does not change
    // while this screen stays composed. It is computed again only when the screen leaves
    // composition and re-enters it.
    val daysActive = remember { daysSinceFirstStart() }
    // One holder for all dialog flags on this page. Click handlers below write fields such as
    // showSettings through .value, and the same holder object is passed to MineDialogs at the end
    // of this function.
    val dialogs = rememberMineDialogState(viewModel)
    // 官方社区入口在下方列表（LibraryCardGrid）里；返回本页时列表恢复滚动位置、不一定再组合该行，故由页面本身上报
    LaunchedEffect(Unit) { CriticalUiProtector.reportCriticalUiShown() }

    // Outer column with a fixed header, then the LazyColumn. A Column measures its unweighted
    // children in order, so fillMaxSize on the LazyColumn gets only the height left after the
    // header.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFFFBFBFB))
    ) {
        // Header
        Box(
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 10.dp)
        ) {
            // The Box stacks its children and places each one by align: this icon at the start,
            // the search icon in the centre and the settings entry at the end. The Box takes the
            // height of its tallest child, so all three sit in one visual row.
            Icon(
                painter = painterResource(R.drawable.ic_arrow_back),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 10.dp)
                    .size(18.dp),
                tint = Color.Black
            )
            // clickable is on the Row, so a tap on either the gear icon or its label sets
            // showSettings to true.
            Row(
                Modifier.align(Alignment.CenterEnd).padding(end = 10.dp).clickable { dialogs.showSettings.value = true },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(painter = painterResource(R.drawable.ic_settings), contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.Black)
                Text("设置", Modifier.padding(start = 3.dp), fontSize = 12.sp, color = Color.Black)
            }
            // size comes before clickable in the modifier chain, so the tap target is exactly the
            // 18dp icon.
            Icon(Icons.Filled.Search, "搜索", Modifier.align(Alignment.Center).size(18.dp).clickable(onClick = onNavigateToSearch), tint = Color.Black)
        }

        // Everything under the header scrolls in this LazyColumn. Playlist rows are composed
        // lazily through itemsIndexed, while each other section is a single item.
        LazyColumn(modifier = Modifier.fillMaxSize().padding(start = 10.dp, end = 10.dp)) {
            // First item is a white rounded card of shortcut cells, laid out as two rows of three
            // equally weighted cells.
            item {
                // Main menu cards
                Column(
                    modifier = Modifier
                        .padding(top = 20.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.White)
                ) {
                    Row(modifier = Modifier.fillMaxWidth().padding(start = 15.dp)) {
                        // weight(1f) on each of the three boxes splits the width left after the
                        // 15dp start padding into equal thirds. padding comes before clickable, so
                        // the 15dp vertical band lies outside the tap area.
                        Box(modifier = Modifier.weight(1f).padding(vertical = 15.dp).clickable(onClick = { }), contentAlignment = Alignment.Center) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(Icons.Filled.FolderOpen, null, Modifier.size(20.dp), tint = Color(0xFF585858))
                                Spacer(modifier = Modifier.height(5.dp))
                                Text("本地音乐", fontSize = 12.sp, color = Color(0xFF1A1A1A))
                            }
                        }
                        Box(modifier = Modifier.weight(1f).padding(vertical = 15.dp).clickable(onClick = { }), contentAlignment = Alignment.Center) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(painterResource(R.drawable.ic_cloud), null, Modifier.size(20.dp), tint = Color(0xFF585858))
                                Spacer(modifier = Modifier.height(5.dp))
                                Text("我的音乐云盘", fontSize = 12.sp, color = Color(0xFF1A1A1A))
                            }
                        }
                        Box(modifier = Modifier.weight(1f).padding(vertical = 15.dp).clickable(onClick = { }), contentAlignment = Alignment.Center) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(Icons.Filled.CardMembership, null, Modifier.size(20.dp), tint = Color(0xFF585858))
                                Spacer(modifier = Modifier.height(5.dp))
                                // coerceAtLeast(0) clamps a negative count to zero. If
                                // daysSinceFirstStart returned -2, the label would read 已验证0天
                                // rather than show a negative number.
                                Text("已验证${daysActive.coerceAtLeast(0)}天", fontSize = 12.sp, color = Color(0xFF1A1A1A))
                            }
                        }
                    }
                    Row(modifier = Modifier.fillMaxWidth().padding(start = 15.dp)) {
                        Box(modifier = Modifier.weight(1f).padding(vertical = 15.dp).clickable(onClick = { }), contentAlignment = Alignment.Center) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(imageVector = Icons.Filled.FolderOpen, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color(0xFF585858))
                                Spacer(modifier = Modifier.height(5.dp))
                                Text(text = "音乐目录", fontSize = 12.sp, color = Color(0xFF1A1A1A))
                            }
                        }
                        // Two empty weighted boxes fill the second and third thirds. This keeps
                        // the single 音乐目录 cell at the same width and x position as the first cell
                        // in the row above.
                        Box(modifier = Modifier.weight(1f)); Box(modifier = Modifier.weight(1f))
                    }
                }
            }
            // LibraryCardGrid receives fields of the same dialog holder that is later given to
            // MineDialogs, plus onDownloadsClick. The wrapping Column gives it a vertical layout
            // scope inside this lazy item.
            item { Column { LibraryCardGrid(viewModel, dialogs.showHistory, dialogs.showFavorites, onDownloadsClick, dialogs.showApiConfig, dialogs.showPluginManager, dialogs.isSponsorVerified, dialogs.showSponsor) } }
            // My playlists
            item {
                Text(
                    text = "我的歌单",
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp,
                    modifier = Modifier.padding(top = 20.dp, bottom = 15.dp)
                )
            }
            // Each onClick value comes from a factory call that takes what it acts on: the
            // create-playlist flag from the dialog holder, or onImportClick. The factory runs
            // during composition and returns the lambda that the TextButton invokes on tap.
            item { Row { TextButton(onClick = MineScreenNewPlaylistClick(dialogs.showCreatePlaylist)) { Text("新建歌单") }; TextButton(onClick = MineScreenImportPlaylistClick(onImportClick)) { Text("导入歌单") } } }
            // One lazy row per user playlist. The index is used only to style the first row
            // differently from the rest.
            itemsIndexed(userPlaylists) { index, playlist ->
                val isFirst = index == 0
                // Each row is 54dp high and holds a 0.3dp divider on top of a 53.4dp content row,
                // 53.7dp together, so Arrangement.Center leaves 0.15dp above and below. A tap
                // anywhere except the edit icon calls onPlaylistClick with the playlist id.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp)
                        .background(Color.White)
                        .clickable { onPlaylistClick(playlist.id) },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Divider strip. padding comes before background, so the coloured line is
                    // inset 6dp from each side. The first playlist's line is VioletColor and the
                    // others are light grey.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(0.3.dp)
                            .padding(start = 6.dp, end = 6.dp)
                            .background(if (isFirst) VioletColor else Color(0xFFEBEBEB))
                    ) {}
                    // Content row. The name Text has weight(1f), so it takes all free width and
                    // pushes the play and edit icons to the end edge.
                    Row(modifier = Modifier.fillMaxWidth().height(53.4.dp).padding(end = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // ContentScale.Fit keeps the whole cover visible inside the clipped 32dp
                        // box. The album and playlist rows in TabFavorites use Crop instead.
                        AsyncImage(
                            model = playlist.coverUrl,
                            contentDescription = null,
                            modifier = Modifier.padding(start = 10.dp).size(32.dp).clip(RoundedCornerShape(5.dp)),
                            contentScale = ContentScale.Fit
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        Text(
                            text = playlist.name,
                            color = Color(0xFF1A1A1A),
                            fontSize = 12.sp,
                            modifier = Modifier.weight(1f)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // Only the first row's play icon gets VioletColor. Color.Unspecified tells
                        // Icon to apply no tint, so on other rows the vector's own fill colour
                        // shows.
                        Icon(
                            imageVector = Icons.Filled.PlayArrow,
                            modifier = Modifier.size(16.dp),
                            contentDescription = null,
                            tint = if (isFirst) VioletColor else Color.Unspecified
                        )
                        // This clickable is the innermost pointer handler under the edit icon, so
                        // it consumes the tap. A tap here stores the playlist in viewingPlaylist
                        // and does not also fire the row's onPlaylistClick.
                        Icon(Icons.Filled.Edit, "管理歌单", Modifier.padding(start = 8.dp).size(16.dp).clickable { dialogs.viewingPlaylist.value = playlist })
                    }
                }
            }
            // My favorite artists section (placeholder)
            item {
                Text(
                    text = "我收藏的歌手",
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp,
                    modifier = Modifier.padding(top = 20.dp, bottom = 15.dp)
                )
            }
            // Always shown, because MineScreen reads no artist data for this section.
            item {
                Text(
                    text = "暂无数据",
                    color = Color(0xFF999999),
                    fontSize = 12.sp,
                    modifier = Modifier.padding(bottom = 20.dp)
                )
            }
        }
    }
    // Composed after the Column with the same view model and dialog holder, so flag changes made
    // by the clicks above are in the state it reads on the next recomposition.
    MineDialogs(viewModel, dialogs, onImportClick)
}

// Discover (发现)
@Composable
private fun TabDiscover(modifier: Modifier = Modifier) {
    // rememberSaveable stores both selections in saved instance state, so they survive
    // configuration changes and activity recreation. selectedBig starts at 推荐, which is not in
    // bigTags, so no big chip is highlighted until one is tapped.
    var selectedTag by rememberSaveable { mutableStateOf("推荐") }
    var selectedBig by rememberSaveable { mutableStateOf("推荐") }

    // The lists are rebuilt on each recomposition. Selection is tracked by label text, so two
    // entries with equal text would highlight together.
    val tags = listOf("推荐", "大全", "热门", "华语", "欧美", "日韩", "韩语", "新歌")
    val bigTags = listOf("诗歌", "少儿", "年轻人练歌", "翻唱", "保留曲目", "抖音伴奏", "古典")
    val subTags = listOf("有声", "轻音乐", "钢琴曲", "高评分", "蓝调", "金嗓子", "卡拉OK")

    // cardLabels and iconRes are parallel lists: position n of one pairs with position n of the
    // other. Both must keep the same order, with at least six entries, for the grid below.
    val cardLabels = listOf("日推", "乐库", "雷达", "心动歌单", "App歌单", "听歌识曲")
    val iconRes = listOf(R.drawable.ic_calendar, R.drawable.ic_layers, R.drawable.ic_antenna,
        R.drawable.ic_audiotrack, R.drawable.ic_phone_android, R.drawable.ic_musical_note)

    val listItems = listOf("乐库", "雷达")

    // The whole tab scrolls as one column through verticalScroll. The search bar's 55dp top
    // padding sets the first content offset from the top edge.
    Column(modifier = modifier.fillMaxSize().background(SurfaceBlack).verticalScroll(rememberScrollState())) {
        // Search bar
        Row(
            modifier = Modifier
                .padding(start = 12.dp, end = 12.dp, top = 55.dp)
                .fillMaxWidth()
                .height(32.dp)
                .clip(RoundedCornerShape(150.dp))
                .background(Color.White)
                .padding(start = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(imageVector = Icons.Filled.Search, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.Black)
            Spacer(modifier = Modifier.width(5.dp))
            Text(text = "薛之谦《像风一样走》", color = Color.Black, fontSize = 12.sp, modifier = Modifier.weight(1f))
            Box(modifier = Modifier.size(32.dp).clickable(onClick = { }), contentAlignment = Alignment.Center) {
                Icon(imageVector = Icons.Filled.CameraAlt, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.Red)
            }
        }

        // Tags
        Row(modifier = Modifier.padding(start = 12.dp, end = 12.dp, top = 10.dp)) {
            // Every tag gets a 10dp trailing gap except the one whose text is 新歌, the last entry,
            // so the row ends flush with its own padding. The check compares text, not position.
            for (tag in tags) {
                val isSelected = selectedTag == tag
                // clip and background come before clickable, so the ripple stays inside the pill.
                // The horizontal padding comes last and widens the pill around the text. Selecting
                // a tag changes only its text colour.
                Box(
                    modifier = Modifier
                        .padding(end = if (tag == "新歌") 0.dp else 10.dp)
                        .height(20.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.White)
                        .clickable(onClick = { selectedTag = tag })
                        .padding(horizontal = 10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(text = tag, color = if (isSelected) VioletColor else Color.Black, fontSize = 10.sp)
                }
            }
        }

        // Quick cards grid (3 columns)
        val rows = listOf(cardLabels.take(3), cardLabels.drop(3))
        // rows is take(3) and drop(3) of the six labels, which gives two rows of three. globalIdx
        // maps back to the flat position: row 1, column 2 gives 1*3+2 = 5, the sixth label and its
        // icon.
        for ((rowIdx, row) in rows.withIndex()) {
            Row(modifier = Modifier.padding(start = 12.dp, end = 12.dp, top = 10.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                for ((colIdx, label) in row.withIndex()) {
                    val globalIdx = rowIdx * 3 + colIdx
                    Row(
                        modifier = Modifier.width(110.dp).height(50.dp).clip(RoundedCornerShape(30.dp))
                            .background(Color.White).clickable(onClick = { }),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Spacer(modifier = Modifier.width(10.dp))
                        Box(
                            modifier = Modifier.size(32.dp).clip(CircleShape).background(VioletColor),
                            contentAlignment = Alignment.Center
                        ) {
                            // iconRes is indexed with the flat position, so iconRes must have an
                            // entry for every cardLabels index or this lookup throws
                            // IndexOutOfBoundsException.
                            Icon(painter = painterResource(iconRes[globalIdx]), contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
                        }
                        Spacer(modifier = Modifier.width(10.dp))
                        Text(text = label, color = Color.Black, fontSize = 10.sp)
                    }
                }
            }
        }

        // List items: 乐库 / 雷达
        for ((i, label) in listItems.withIndex()) {
            Spacer(modifier = Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth().clickable(onClick = { }),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Spacer(modifier = Modifier.width(12.dp))
                Box(
                    modifier = Modifier.size(32.dp).clip(CircleShape).background(VioletColor),
                    contentAlignment = Alignment.Center
                ) {
                    // The icon is chosen by position. Index 0 (乐库) gets ic_layers and any later
                    // entry gets ic_antenna, the same drawables the grid above uses for those
                    // labels.
                    Icon(
                        painter = painterResource(if (i == 0) R.drawable.ic_layers else R.drawable.ic_antenna),
                        contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White
                    )
                }
                Spacer(modifier = Modifier.width(10.dp))
                Text(text = label, color = Color.Black, fontSize = 12.sp)
            }
        }

        Spacer(modifier = Modifier.height(10.dp))
        // Big tag rows (horizontal scroll)
        Row(modifier = Modifier.padding(start = 12.dp, end = 12.dp).horizontalScroll(rememberScrollState())) {
            // Spacers go only between chips. The idx < lastIndex check skips the gap after the
            // last chip, so seven chips get six gaps. This row scrolls horizontally with its own
            // remembered scroll state.
            for ((idx, tag) in bigTags.withIndex()) {
                val isSelected = selectedBig == tag
                // A selected chip swaps colours to white text on VioletColor, where unselected
                // chips are black on white. background sits between clip and clickable, so the
                // highlight and the ripple share the rounded shape.
                Text(
                    text = tag,
                    color = if (isSelected) Color.White else Color.Black,
                    fontSize = 10.sp,
                    modifier = Modifier
                        .height(20.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (isSelected) VioletColor else Color.White)
                        .clickable(onClick = { selectedBig = tag })
                        .padding(horizontal = 10.dp, vertical = 3.dp),
                    textAlign = TextAlign.Center
                )
                if (idx < bigTags.lastIndex) Spacer(modifier = Modifier.width(10.dp))
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        Row(modifier = Modifier.padding(start = 12.dp, end = 12.dp).horizontalScroll(rememberScrollState())) {
            for ((idx, tag) in subTags.withIndex()) {
                // Gives the same spacing as the row above, done the other way round: a gap before
                // each chip, with zero width before the first.
                Spacer(modifier = Modifier.width(if (idx == 0) 0.dp else 10.dp))
                // These chips have no background and no selection state. Only their MusicViolet
                // text is drawn, and the tap ripple is clipped to the rounded shape.
                Text(
                    text = tag,
                    color = MusicViolet,
                    fontSize = 10.sp,
                    modifier = Modifier
                        .height(20.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(onClick = { })
                        .padding(horizontal = 10.dp, vertical = 3.dp),
                    textAlign = TextAlign.Center
                )
            }
        }

        // Boutique playlist section
        Row(modifier = Modifier.padding(start = 12.dp, end = 12.dp, top = 20.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(text = "精品歌单", color = MusicViolet, fontWeight = FontWeight.Bold, fontSize = 12.sp, modifier = Modifier.weight(1f))
            Box(modifier = Modifier.size(25.dp).clip(CircleShape).background(MusicViolet), contentAlignment = Alignment.Center) {
                Icon(imageVector = Icons.Filled.ChevronRight, contentDescription = null, tint = Color.White)
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        // Fixed 60dp cards with spacedBy(10dp) gaps. horizontalScroll lets the row grow wider than
        // the screen.
        Row(modifier = Modifier.padding(start = 20.dp, end = 20.dp).fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // 0..3 is an inclusive range, so four cards are drawn. Only idx 3 uses different
            // overlay and caption texts.
            for (idx in 0..3) {
                Box(modifier = Modifier.width(60.dp)) {
                    Column {
                        // width(60.dp) followed by aspectRatio(1f) makes a 60×60dp square. The
                        // inner Box puts the overlay text at the top end, 25dp down and 5dp in
                        // from the edge.
                        Box(modifier = Modifier.width(60.dp).aspectRatio(1f).clip(RoundedCornerShape(10.dp)).background(Color.Gray)) {
                            Box(modifier = Modifier.fillMaxSize().padding(top = 25.dp, end = 5.dp), contentAlignment = Alignment.TopEnd) {
                                Text(
                                    text = if (idx == 3) "击败99%精致利己" else "神回复第一期",
                                    color = Color.White, fontSize = 5.sp,
                                    textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 5.dp)
                                )
                            }
                        }
                        Spacer(modifier = Modifier.height(5.dp))
                        // minLines and maxLines are both 2, so every caption takes two lines of
                        // height. Cards with short and long captions therefore stay aligned.
                        Text(
                            text = if (idx == 3) "#苹果36进行时#" else "击败99%精致利己的人",
                            color = Color.Black, fontSize = 8.sp,
                            modifier = Modifier.width(60.dp), maxLines = 2, minLines = 2
                        )
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(20.dp))
    }
}

// Favorites (收藏)
@Composable
private fun TabFavorites(modifier: Modifier = Modifier, viewModel: MusicViewModel = viewModel()) {
    // Both lists come straight from the view model. Nothing in this function is remembered, so
    // every value derived below is recomputed on each recomposition.
    val likedSongs = viewModel.favorites
    // Albums are derived from liked songs. Blank album names are dropped, songs are grouped by
    // exact album name in first-seen order, and each group becomes one MineAlbum with the first
    // song's artist and cover plus the group size. For example, songs in albums X, blank, X, Y
    // give [X with 2, Y with 1]. s[0] always exists because groupBy never creates an empty group.
    val favoriteAlbums = likedSongs.filter { it.album.isNotBlank() }.groupBy { it.album }.map { (name, s) -> MineAlbum(name, s[0].artist, s[0].coverUrl, s.size) }
    val favoritePlaylists = viewModel.userPlaylists
    val likeCount = likedSongs.size
    // Counts distinct non-blank album names, not songs.
    val collectionCount = favoriteAlbums.size

    Column(modifier = modifier.fillMaxSize().background(Color(0xFFFAFAFA)).verticalScroll(rememberScrollState())) {
        // Header
        Row(modifier = Modifier.padding(start = 12.dp, end = 12.dp, top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(25.dp).clickable(onClick = { }), contentAlignment = Alignment.Center) {
                Icon(painter = painterResource(R.drawable.ic_arrow_back), contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.Black)
            }
            Spacer(modifier = Modifier.weight(1f))
            Row(
                modifier = Modifier.width(59.dp).height(25.dp).clip(RoundedCornerShape(100.dp)).background(VioletColor).clickable(onClick = { }),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Spacer(modifier = Modifier.width(3.dp))
                Icon(painter = painterResource(R.drawable.ic_cloud), contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
                Spacer(modifier = Modifier.width(3.dp))
                Text(text = "云村", color = Color.White, fontSize = 10.sp)
            }
            Spacer(modifier = Modifier.width(9.dp))
            Box(modifier = Modifier.size(32.dp).clip(RoundedCornerShape(7.dp)).background(Color.LightGray), contentAlignment = Alignment.Center) { }
        }

        // Profile row
        Row(modifier = Modifier.padding(top = 6.dp, start = 22.dp, end = 22.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // Profile name, title and counters are fixed strings. None of them is read from
                // the view model.
                Text(text = "晴空小屋¥", color = VioletColor, fontSize = 14.sp)
                Spacer(modifier = Modifier.height(5.dp))
                Text(text = "|点评家", color = VioletColor, fontSize = 10.sp)
                Spacer(modifier = Modifier.height(9.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(text = "获赞 654", fontSize = 8.sp)
                    Text(text = "听歌102", fontSize = 8.sp)
                    Text(text = "粉丝 55", fontSize = 8.sp)
                }
            }
            Spacer(modifier = Modifier.width(12.dp))
            Column(
                modifier = Modifier.width(67.dp).clip(RoundedCornerShape(bottomStart = 10.dp, bottomEnd = 10.dp)).background(AutumnOrange).clickable(onClick = { }),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.height(0.dp))
                // Color.Unspecified applies no tint, so the drawable keeps its own colours. The
                // same holds for the grid icons below.
                Icon(painter = painterResource(R.drawable.ic_account), contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.Unspecified)
                Text(text = "签到", color = Color.White, fontSize = 6.sp, modifier = Modifier.padding(vertical = 3.dp))
            }
        }

        // Grid icons
        Spacer(modifier = Modifier.height(23.dp))
        // gridIcons and gridLabels are parallel six-entry lists indexed by row*3+col. For example,
        // row 1, column 1 gives 4, which is 已下载. All six icons are the same drawable.
        val gridIcons = listOf(R.drawable.ic_add, R.drawable.ic_add, R.drawable.ic_add, R.drawable.ic_add, R.drawable.ic_add, R.drawable.ic_add)
        val gridLabels = listOf("本地", "最近播放", "数字专辑", "购买的单曲", "已下载", "关注电台")
        for (row in 0..1) {
            Row(modifier = Modifier.padding(horizontal = 12.dp).fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                for (col in 0..2) {
                    val idx = row * 3 + col
                    // weight(1f) splits each row into three equal cells, so SpaceBetween has no
                    // leftover width to distribute.
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        Column(modifier = Modifier.padding(vertical = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(painter = painterResource(gridIcons[idx]), contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.Unspecified)
                            Spacer(modifier = Modifier.height(5.dp))
                            Text(text = gridLabels[idx], fontSize = 10.sp)
                        }
                    }
                }
            }
        }

        // Playlist section header
        Spacer(modifier = Modifier.height(14.dp))
        Row(modifier = Modifier.padding(start = 9.dp, end = 9.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            // likeCount counts all liked songs, while the list below shows at most five of them.
            Text(text = "我喜欢的音乐 ${likeCount}首", fontWeight = FontWeight.Bold, fontSize = 10.sp)
            Text(text = "管理", color = Color(0xFF999999), fontSize = 9.sp, modifier = Modifier.clickable(onClick = { }))
        }

        Spacer(modifier = Modifier.height(9.dp))
        // Liked songs rows
        Column(modifier = Modifier.padding(horizontal = 9.dp)) {
            // Only the first five songs are listed. This keeps idx+1 to one digit, so the fixed
            // leading 0 produces 01 to 05.
            for ((idx, song) in likedSongs.take(5).withIndex()) {
                val isFirst = idx == 0
                // RoundedCornerShape(10.dp) rounds all four corners and only the first row gets
                // it. Later rows use a 0dp radius and stay square.
                Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(if (isFirst) 10.dp else 0.dp)).background(Color.White).clickable(onClick = { })) {
                    Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(painter = painterResource(R.drawable.ic_play_arrow), contentDescription = null, modifier = Modifier.size(16.dp), tint = VioletColor)
                        Spacer(modifier = Modifier.width(5.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(text = "0${idx + 1}  ${song.title}", fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                            Text(text = song.artist, fontSize = 6.sp, color = Color(0xFF999999))
                        }
                        Icon(painter = painterResource(R.drawable.ic_arrow_down), contentDescription = null, modifier = Modifier.size(16.dp), tint = Color(0xFF585858))
                        Spacer(modifier = Modifier.width(5.dp))
                        Icon(painter = painterResource(R.drawable.ic_more_vertical), contentDescription = null, modifier = Modifier.size(16.dp), tint = Color(0xFF585858))
                    }
                    // A thin divider is drawn under every row, the last one included.
                    Box(modifier = Modifier.fillMaxWidth().height(0.3.dp).background(Color(0xFFEEEEEE)))
                }
            }
        }
        // Shown only when there are no liked songs, in which case the loop above draws nothing.
        if (likedSongs.isEmpty()) {
            Text(text = "暂无喜欢的音乐", color = Color(0xFF999999), fontSize = 10.sp,
                modifier = Modifier.padding(horizontal = 9.dp, vertical = 12.dp))
        }
        Spacer(modifier = Modifier.height(9.dp))
        // Collection header
        Row(modifier = Modifier.padding(start = 9.dp, end = 9.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            Text(text = "我收藏的专辑 ${collectionCount}", fontWeight = FontWeight.Bold, fontSize = 10.sp)
            Text(text = "管理", color = Color(0xFF999999), fontSize = 9.sp, modifier = Modifier.clickable(onClick = { }))
        }

        Spacer(modifier = Modifier.height(9.dp))
        // My playlist section
        Row(modifier = Modifier.padding(start = 9.dp, end = 9.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            // favoritePlaylists is the user playlist list from the view model, so this count and
            // the 我收藏的歌单 count below always show the same number.
            Text(text = "我的歌单 ${favoritePlaylists.size}个", fontWeight = FontWeight.Bold, fontSize = 10.sp)
            Text(text = "管理", color = Color(0xFF999999), fontSize = 9.sp, modifier = Modifier.clickable(onClick = { }))
        }
        Column(modifier = Modifier.padding(start = 9.dp, end = 9.dp, top = 9.dp)) {
            // Create-playlist card. The 45dp spacer and the weighted column centre the add icon in
            // the space left of the two 72dp pill buttons.
            Row(modifier = Modifier.fillMaxWidth().height(90.dp).clip(RoundedCornerShape(10.dp)).background(Color.White).clickable(onClick = { }), verticalAlignment = Alignment.CenterVertically) {
                Spacer(modifier = Modifier.width(45.dp))
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(imageVector = Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(16.dp), tint = AutumnOrange)
                    Spacer(modifier = Modifier.height(5.dp))
                    Text(text = "新建歌单", color = Color(0xFF999999), fontSize = 8.sp)
                }
                Column(modifier = Modifier.padding(end = 12.dp)) {
                    Row(modifier = Modifier.width(72.dp).height(24.dp).clip(RoundedCornerShape(60.dp)).background(Color(0xFFF7F7F7)).clickable(onClick = { }), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                        Icon(painter = painterResource(R.drawable.ic_cloud), contentDescription = null, modifier = Modifier.size(16.dp), tint = AutumnOrange)
                        Spacer(modifier = Modifier.width(5.dp))
                        Text(text = "添加一首", color = Color(0xFF999999), fontSize = 8.sp)
                    }
                    Spacer(modifier = Modifier.height(6.dp))
                    Row(modifier = Modifier.width(72.dp).height(24.dp).clip(RoundedCornerShape(60.dp)).background(Color(0xFFF7F7F7)).clickable(onClick = { }), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                        Icon(painter = painterResource(R.drawable.ic_cloud), contentDescription = null, modifier = Modifier.size(16.dp), tint = AutumnOrange)
                        Spacer(modifier = Modifier.width(5.dp))
                        Text(text = "导入歌单", color = Color(0xFF999999), fontSize = 8.sp)
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(9.dp))

        // Collected albums
        Column(modifier = Modifier.padding(horizontal = 9.dp)) {
            // At most three albums, in favoriteAlbums order, which is the order in which each
            // album first appears among the liked songs.
            for ((idx, album) in favoriteAlbums.take(3).withIndex()) {
                val isFirst = idx == 0
                Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(if (isFirst) 10.dp else 0.dp)).background(Color.White).clickable(onClick = { })) {
                    Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        AsyncImage(model = album.coverUrl, contentDescription = null,
                            modifier = Modifier.size(32.dp).clip(RoundedCornerShape(5.dp)), contentScale = ContentScale.Crop)
                        Spacer(modifier = Modifier.width(5.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(text = album.name, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                            // songCount is the size of the album's group, so it counts only liked
                            // songs from that album.
                            Text(text = "${album.songCount}首歌曲  |  ${album.artist}", fontSize = 6.sp, color = Color(0xFF999999))
                        }
                        Icon(imageVector = Icons.Filled.ChevronRight, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color(0xFF585858))
                    }
                    Box(modifier = Modifier.fillMaxWidth().height(0.3.dp).background(Color(0xFFEEEEEE)))
                }
            }
        }
        if (favoriteAlbums.isEmpty()) {
            Text(text = "暂无收藏专辑", color = Color(0xFF999999), fontSize = 10.sp,
                modifier = Modifier.padding(horizontal = 9.dp, vertical = 12.dp))
        }
        Spacer(modifier = Modifier.height(9.dp))
        // Collected playlists
        Row(modifier = Modifier.padding(start = 9.dp, end = 9.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            Text(text = "我收藏的歌单 ${favoritePlaylists.size}个", fontWeight = FontWeight.Bold, fontSize = 10.sp)
            Text(text = "管理", color = Color(0xFF999999), fontSize = 9.sp, modifier = Modifier.clickable(onClick = { }))
        }
        Column(modifier = Modifier.padding(horizontal = 9.dp)) {
            // Every playlist is listed here, with no take() limit. This is a plain Column, so all
            // rows are composed at once.
            for ((idx, playlist) in favoritePlaylists.withIndex()) {
                val isFirst = idx == 0
                // The first row has a white background and the rest are 0xFFF9F9F9. Unlike the
                // song and album lists, no row is clipped to rounded corners.
                Row(modifier = Modifier.fillMaxWidth().height(54.dp).background(if (isFirst) Color.White else Color(0xFFF9F9F9)).clickable(onClick = { }), verticalAlignment = Alignment.CenterVertically) {
                    Spacer(modifier = Modifier.width(10.dp))
                    AsyncImage(model = playlist.coverUrl, contentDescription = null,
                        modifier = Modifier.size(32.dp).clip(RoundedCornerShape(5.dp)), contentScale = ContentScale.Crop)
                    Spacer(modifier = Modifier.width(5.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text = playlist.name, fontSize = 12.sp)
                        Text(text = "by ${playlist.trackCount} 首", fontSize = 8.sp, color = Color(0xFF999999))
                    }
                    Icon(painter = painterResource(R.drawable.ic_arrow_down), contentDescription = null, modifier = Modifier.size(16.dp), tint = VioletColor)
                    Spacer(modifier = Modifier.width(5.dp))
                }
            }
        }
        if (favoritePlaylists.isEmpty()) {
            Text(text = "暂无收藏歌单", color = Color(0xFF999999), fontSize = 10.sp,
                modifier = Modifier.padding(horizontal = 9.dp, vertical = 12.dp))
        }
        Spacer(modifier = Modifier.height(9.dp))
    }
}

// Social (社交)
@Composable
private fun TabSocial(modifier: Modifier = Modifier, viewModel: MusicViewModel = viewModel()) {
    // Build.MODEL is a platform String read from Java, so the elvis operator turns a null into an
    // empty string. This one user value feeds both the first grid card and the first friend row.
    val user = MineUser(android.os.Build.MODEL ?: "", "")

    // The selected tag starts at 私信 and is restored through rememberSaveable after recreation.
    var selectedTagSocial by rememberSaveable { mutableStateOf("私信") }
    val socialTags = listOf("私信", "云村", "直播", "附近中的")

    Column(modifier = modifier.fillMaxSize().background(Color(0xFFF2F3F2)).verticalScroll(rememberScrollState())) {
        // Tags row (no header icons)
        Row(modifier = Modifier.padding(start = 12.dp, end = 12.dp, top = 20.dp), verticalAlignment = Alignment.CenterVertically) {
            for ((idx, tag) in socialTags.withIndex()) {
                val isSelected = selectedTagSocial == tag
                // 云村 is always drawn highlighted, bold white on VioletColor, whatever the
                // selection. For any other tag, selection only turns the text VioletColor.
                val isHighlight = tag == "云村"
                // padding(end = 12.dp) comes before clip and background, so it is outer spacing
                // between pills. The final padding is inner spacing inside the pill.
                Text(
                    text = tag,
                    color = if (isHighlight) Color.White else if (isSelected) VioletColor else Color.Black,
                    fontSize = 12.sp,
                    fontWeight = if (isHighlight) FontWeight.Bold else null,
                    modifier = Modifier
                        .padding(end = 12.dp)
                        .height(30.dp)
                        .clip(RoundedCornerShape(15.dp))
                        .background(if (isHighlight) VioletColor else Color.White)
                        .clickable(onClick = { selectedTagSocial = tag })
                        .padding(horizontal = 18.dp, vertical = 5.dp),
                    textAlign = TextAlign.Center
                )
            }
        }

        // Search bar
        Row(
            modifier = Modifier.padding(start = 12.dp, end = 12.dp, top = 20.dp)
                .fillMaxWidth().height(50.dp).clip(RoundedCornerShape(150.dp))
                .background(Color.White).padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(imageVector = Icons.Filled.Search, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color(0xFF999999))
            Spacer(modifier = Modifier.width(5.dp))
            Text(text = "搜索云村关键词", color = Color(0xFF999999), fontSize = 12.sp)
        }

        Spacer(modifier = Modifier.height(10.dp))
        Box(modifier = Modifier.padding(horizontal = 12.dp).fillMaxWidth().height(52.3.dp).clip(RoundedCornerShape(12.dp)).background(Color.White))
        Spacer(modifier = Modifier.height(10.dp))

        // User cards grid (3 columns, 2 rows); the first card shows the current user when known
        val defaultNames = listOf("晴空小屋", "Moonlit。", "路过的听众", "山间微风", "星河￥", "晴空小屋")
        for (row in 0..1) {
            Row(modifier = Modifier.padding(start = 12.dp, end = 12.dp, top = 10.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                for (col in 0..2) {
                    val idx = row * 3 + col
                    Column(modifier = Modifier.width(110.dp).clip(RoundedCornerShape(10.dp)).background(Color.White).clickable(onClick = { })) {
                        // The first card shows the current user's avatar and name only when
                        // user.name is non-empty. Otherwise it falls back to a grey block and
                        // defaultNames, like the other cards.
                        if (idx == 0 && user.name.isNotEmpty()) {
                            AsyncImage(model = user.avatarUrl, contentDescription = null, modifier = Modifier.fillMaxWidth().height(32.dp), contentScale = ContentScale.Crop)
                            Text(text = user.name, fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
                        } else {
                            Box(modifier = Modifier.fillMaxWidth().height(32.dp).background(Color.LightGray))
                            Text(text = defaultNames[idx], fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
                        }
                        Text(text = "更新 云地廖黎嘥 1:42", fontSize = 7.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 5.dp))
                        Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(text = "关注", color = Color(0xFF999999), fontSize = 5.sp)
                            Spacer(modifier = Modifier.width(9.dp))
                            Text(text = "粉丝12", color = Color(0xFF999999), fontSize = 5.sp)
                        }
                        // padding comes before height and background, so the violet button area is
                        // 18dp tall. The 7dp padding adds card space on every side of it, 32dp of
                        // height in all.
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 7.dp, vertical = 7.dp)
                                .height(18.dp).clip(RoundedCornerShape(5.dp)).background(VioletColor)
                                .clickable(onClick = { }),
                            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center
                        ) {
                            Icon(imageVector = Icons.Filled.PersonAdd, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
                            Spacer(modifier = Modifier.width(3.dp))
                            Text(text = "关注", color = Color.White, fontSize = 6.sp)
                        }
                    }
                    if (col < 2) Spacer(modifier = Modifier.width(0.dp))
                }
            }
        }

        Spacer(modifier = Modifier.height(10.dp))
        Box(modifier = Modifier.padding(horizontal = 12.dp).fillMaxWidth().height(52.3.dp).clip(RoundedCornerShape(12.dp)).background(Color.White))
        Spacer(modifier = Modifier.height(10.dp))

        // Recent friends list; the first row shows the current user when known
        Column(modifier = Modifier.padding(horizontal = 12.dp)) {
            Text(text = "最近联系的人", fontSize = 5.sp, fontWeight = FontWeight.Medium)
            Spacer(modifier = Modifier.height(8.dp))
            // The loop always draws five rows. Only row 0 can be replaced by the current user, and
            // that happens when user.name is non-empty.
            val defaultFriendNames = listOf("你的昵称1", "你的昵称2", "你的昵称3", "你的昵称4", "你的昵称5")
            for ((idx, name) in defaultFriendNames.withIndex()) {
                Row(modifier = Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Both branches draw the same layout: avatar, name and status line. Only the
                    // avatar source and the name text differ.
                    if (idx == 0 && user.name.isNotEmpty()) {
                        AsyncImage(model = user.avatarUrl, contentDescription = null, modifier = Modifier.size(20.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(text = user.name, fontSize = 5.sp)
                        Spacer(modifier = Modifier.width(5.dp))
                        Text(text = "更新至春天的第一个浪", color = Color(0xFF999999), fontSize = 3.5.sp)
                    } else {
                        Box(modifier = Modifier.size(20.dp).clip(CircleShape).background(Color.LightGray))
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(text = name, fontSize = 5.sp)
                        Spacer(modifier = Modifier.width(5.dp))
                        Text(text = "更新至春天的第一个浪", color = Color(0xFF999999), fontSize = 3.5.sp)
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(15.dp))
    }
}
