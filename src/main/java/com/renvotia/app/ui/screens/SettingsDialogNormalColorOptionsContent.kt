/*
 * Renders the normal lyric color choices as one clickable row per name and Int pair, in list
 * order. Each row's click is a new SettingsDialogNormalColorOptionClick holding the view model,
 * that row's color and the dialog flag. A check mark appears at the end of the row whose color
 * equals viewModel.lyricNormalColor; this is read during composition, so a change moves the mark
 * on recomposition.
 */
package com.renvotia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotia.app.viewmodel.MusicViewModel

internal class SettingsDialogNormalColorOptionsContent(
    private val lyricNormalOptions: List<Pair<String, Int>>,
    private val viewModel: MusicViewModel,
    private val showNormalColorDialog: MutableState<Boolean>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier,
        ) {
            // Destructuring each Pair gives name as the label and color as both the swatch and the
            // selection value.
            lyricNormalOptions.forEach { (name, color) ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(onClick = SettingsDialogNormalColorOptionClick(viewModel = viewModel, color = color, showNormalColorDialog = showNormalColorDialog))
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Non-zero values are drawn as packed ARGB in a 20 dp circle. Color(0) would
                    // be fully transparent, so 0 instead gets the fixed two-stop gradient below.
                    if (color != 0) {
                        Box(Modifier.size(20.dp).clip(CircleShape).background(Color(color)))
                    } else {
                        // Color 0 has no fixed color and is shown as a gradient swatch
                        Box(Modifier.size(20.dp).clip(CircleShape).background(Brush.linearGradient(listOf(Color(0xFFFFFFFF), Color(0xFF2D2D2D)))))
                    }
                    Spacer(Modifier.width(12.dp))
                    Text(text = name, style = MaterialTheme.typography.bodyLarge)
                    // The match is exact Int equality: with a stored 0 only the gradient row is
                    // ticked, and duplicate colors in the list would all be ticked.
                    if (color == viewModel.lyricNormalColor) {
                        Spacer(Modifier.weight(1f))
                        Text("✓", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
