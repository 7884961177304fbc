/*
 * Platform filter chips for the search results row. Tapping a chip writes its platform into the
 * shared selection state, and the selected chip is drawn red with white text. Counts are computed
 * from viewModel.onlineResults on every composition, not from the platforms list.
 */
package com.renvotia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.renvotia.app.ui.theme.Red500
import com.renvotia.app.viewmodel.MusicViewModel

internal class SearchScreenPlatformChipItems(
    private val platforms: List<String>,
    private val viewModel: MusicViewModel,
    private val selectedPlatformState: MutableState<String>
) : (LazyListScope) -> Unit {
    // Adds one selectable chip per platform to the LazyRow, labelled with its online result count.
    override fun invoke(lazyRow: LazyListScope) {
        // Items are given no key, so chips are tracked by their position in platforms.
        lazyRow.items(platforms) { platform ->
            val isSelected = selectedPlatformState.value == platform
            // 全部 counts every result, and other chips count exact platform matches. For example,
            // results on A, A, B give 全部(3), A(2) and B(1).
            val count = if (platform == "全部") viewModel.onlineResults.size
                else viewModel.onlineResults.count { it.platform == platform }
            // clip comes before background and clickable, so the fill and the click ripple both
            // follow the 16.dp rounded corners.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (isSelected) Red500 else MaterialTheme.colorScheme.surfaceVariant)
                    .clickable { selectedPlatformState.value = platform }
                    .padding(horizontal = 14.dp, vertical = 6.dp)
            ) {
                Text(
                    "$platform($count)",
                    style = MaterialTheme.typography.labelMedium,
                    color = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
