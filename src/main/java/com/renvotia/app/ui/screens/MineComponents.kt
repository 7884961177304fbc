/*
 * Shared pieces for the Mine screen. They cover colour constants, small data holders for albums
 * and the local user, and a first-launch day counter kept in LocalStorage. There are also thin
 * wrappers that read and write MutableState holders, and two composable cards. LibCard is a
 * gradient button card driven only by its parameters. OfficialCommunityEntryRow reads sponsor
 * status from MusicViewModel and reports to CriticalUiProtector each time it enters composition.
 */
package com.renvotia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotia.app.data.LocalStorage
import com.renvotia.app.security.CriticalUiProtector
import com.renvotia.app.viewmodel.MusicViewModel

// Colours named by MineScreen.kt
val VioletColor = Color(0xFF7C4DFF)
val SurfaceBlack = Color(0xFFF5F5F5)
val MusicViolet = Color(0xFF8B5CF6)
val AutumnOrange = Color(0xFFFF8C00)

/** 收藏专辑（由收藏歌曲按专辑归并） */
internal data class MineAlbum(val name: String, val artist: String, val coverUrl: String, val songCount: Int)

/** 本机用户 */
internal data class MineUser(val name: String, val avatarUrl: String)

/** 自首次启动以来的天数 */
internal fun daysSinceFirstStart(): Int {
    // A stored 0 means no first start has been recorded yet, so the first call saves the current
    // time and returns 0.
    var first = LocalStorage.getLong("first_start_ms")
    if (first == 0L) {
        first = System.currentTimeMillis()
        LocalStorage.putLong("first_start_ms", first)
    }
    // Counts whole days by integer division of milliseconds by 86,400,000, truncating rather than
    // rounding. For example, 3 days and 5 hours after the first start gives 277,200,000 /
    // 86,400,000 = 3.
    return ((System.currentTimeMillis() - first) / 86_400_000L).toInt()
}

// Plugin-manager state setters
internal fun readOnlineUrl(s: MutableState<String>): String = s.value
/**
 * Each helper only does the read or the assignment, with no checks. Writing through one triggers
 * recomposition of whatever reads that state, just as a direct assignment would.
 */
internal fun setOnlineUrl(s: MutableState<String>, v: String) { s.value = v }
internal fun setOnlineImporting(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setShowOnlineImport(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setExpandedPluginId(s: MutableState<String?>, v: String?) { s.value = v }

/**
 * Clickable card with a white icon, a bold title and a dimmer subtitle over a linear gradient. The
 * caller's modifier comes first, so its size and placement apply before the card's own styling.
 */
@Composable
internal fun LibCard(
    modifier: Modifier,
    icon: ImageVector,
    title: String,
    subtitle: String,
    gradient: List<Color>,
    guideKey: String? = null,
    onClick: () -> Unit
) {
    // Order matters here. clip comes before background so the gradient is cut to the rounded
    // corners, and clickable comes before padding so taps on the 14dp inner margin also count. The
    // test tag is added only when guideKey is non-null.
    Row(
        modifier
            .then(if (guideKey != null) Modifier.testTag(guideKey) else Modifier)
            .clip(RoundedCornerShape(14.dp))
            .background(Brush.linearGradient(gradient))
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, Modifier.size(24.dp), tint = Color.White)
        Spacer(Modifier.width(10.dp))
        Column {
            Text(title, color = Color.White, fontWeight = FontWeight.Bold)
            // The subtitle uses white at 85% opacity so it sits one step below the title.
            Text(subtitle, color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** 官方社区入口：关键界面，显示时上报给 CriticalUiProtector */
@Composable
internal fun OfficialCommunityEntryRow(viewModel: MusicViewModel, modifier: Modifier = Modifier, includeGapAboveSponsor: Boolean = false) {
    // Keyed on Unit, so the report runs once when this row enters composition, not on every
    // recomposition. Leaving composition and coming back reports again.
    LaunchedEffect(Unit) { CriticalUiProtector.reportCriticalUiShown() }
    Column(modifier) {
        // Optional 4dp gap above the card, off by default.
        if (includeGapAboveSponsor) Spacer(Modifier.height(4.dp))
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(MaterialTheme.colorScheme.surfaceVariant).padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.Groups, null, Modifier.size(24.dp))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("官方社区", fontWeight = FontWeight.Bold)
                // The thanks prefix appears only when viewModel.sponsorVerified is true; the rest
                // of the line is the same either way.
                Text(
                    if (viewModel.sponsorVerified) "感谢赞助 · 正版应用与帮助请认准官方渠道" else "正版应用与帮助请认准官方渠道",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
