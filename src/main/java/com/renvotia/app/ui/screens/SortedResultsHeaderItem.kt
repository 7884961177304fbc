/*
 * Renders the header above sorted search results. It has a red pill-shaped button that plays
 * sortedResults through playAllFromList, followed by a line showing how many results were found.
 * Both parts read the same sortedResults list, so the count shown and the songs that play-all
 * starts always match.
 */
package com.renvotia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.renvotia.app.data.model.Song
import com.renvotia.app.ui.theme.Red500
import com.renvotia.app.viewmodel.MusicViewModel
import kotlin.jvm.functions.Function3
import androidx.compose.runtime.Composable

class SortedResultsHeaderItem(
    private val sortedResults: List<Song>,
    private val viewModel: MusicViewModel
) : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(item: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Modifier order matters here. clip comes before background, so the red fill takes the
            // 20dp rounded shape. clickable comes before padding, so the touch target and ripple
            // cover the whole padded pill, not only the icon and label.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(Red500)
                    .clickable(onClick = PlayAllClickLambda(viewModel, sortedResults))
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // contentDescription is null because the clickable Row merges the label text below
                // into its semantics, and that text describes the button.
                Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
                Spacer(Modifier.width(4.dp))
                Text("播放全部", color = Color.White, style = MaterialTheme.typography.labelMedium)
            }
            Spacer(Modifier.width(12.dp))
            // The count comes from sortedResults.size: with 3 songs the line shows 3. An empty
            // list shows 0, and the play button stays clickable.
            Text("找到 ${sortedResults.size} 首相关歌曲", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}
