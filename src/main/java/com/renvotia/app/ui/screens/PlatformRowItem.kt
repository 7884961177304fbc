/*
 * Supplies the content of one lazy-list item, a horizontally scrolling row of platform chips. The
 * chips themselves come from SearchScreenPlatformChipItems, built from the same platforms, view
 * model and selection state passed in here. selectedPlatform is shared MutableState, so a write to
 * it from a chip recomposes every composable that reads it.
 */
package com.renvotia.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvotia.app.viewmodel.MusicViewModel
import kotlin.jvm.functions.Function3
import androidx.compose.runtime.Composable

class PlatformRowItem(
    private val platforms: List<String>,
    private val viewModel: MusicViewModel,
    private val selectedPlatform: MutableState<String>
) : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(item: LazyItemScope) {
        // With 16dp content padding, the first and last chips start inset but can scroll to the
        // edges. spacedBy(8.dp) puts 8dp only between chips, not at the ends.
        LazyRow(
            modifier = Modifier.padding(vertical = 8.dp),
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            content = SearchScreenPlatformChipItems(platforms, viewModel, selectedPlatform)
        )
    }
}
