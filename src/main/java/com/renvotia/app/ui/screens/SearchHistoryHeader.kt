/*
 * Draws the header above the search-history entries inside a lazy list item, with a history icon
 * and bold title on the left and a delete icon on the right. Tapping the delete icon runs
 * ClearSearchHistory built from the held view model. Content is a member extension on
 * LazyItemScope, so callers need both a lazy item scope and this header instance in scope.
 */
package com.renvotia.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotia.app.ui.theme.TextPrimary
import com.renvotia.app.viewmodel.MusicViewModel

internal class SearchHistoryHeader(
    private val viewModel: MusicViewModel
) {
    @Composable
    fun LazyItemScope.Content() {
        // Leaves 24dp above the header to separate it from whatever precedes it in the list.
        Spacer(Modifier.height(24.dp))
        // SpaceBetween pushes the title group to the start and the delete icon to the end.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // A null content description marks this icon as decorative, since the title text
                // beside it carries the meaning.
                Icon(
                    Icons.Default.History,
                    null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    "搜索历史",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = TextPrimary
                )
            }
            // Only this icon reacts to taps; its description is what screen readers announce for
            // the clear action.
            Icon(
                Icons.Default.DeleteOutline,
                "清除历史",
                Modifier.size(20.dp).clickable(onClick = ClearSearchHistory(viewModel)),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Adds 8dp below the header row.
        Spacer(Modifier.height(8.dp))
    }

}
