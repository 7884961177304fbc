/*
 * Builds the option list of the floating lyric color dialog from name and Int pairs supplied by
 * the caller. Each row reads viewModel.floatingLyricsColor during composition to decide the check
 * mark. A click writes the new color through changeFloatingLyricsColor and then closes the dialog,
 * so the selection and the flag change together.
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotia.app.viewmodel.MusicViewModel

/**
 * 歌词颜色选项列表：每一项显示色块与名称，当前颜色带勾选标记。
 */
internal class SettingsDialogFloatingLyricColorOptionsContent(
    private val lyricColorOptions: List<Pair<String, Int>>,
    private val viewModel: MusicViewModel,
    private val showLyricColorDialog: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column {
            // Rows follow the list's order; two entries with the same color would both show the
            // check mark.
            for ((name, color) in lyricColorOptions) {
                // The whole row is the click area, and clipping before clickable keeps the ripple
                // inside the 8 dp rounded shape.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(onClick = {
                            // 选择颜色后立即生效并关闭对话框
                            viewModel.changeFloatingLyricsColor(color)
                            showLyricColorDialog.value = false
                        })
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Color(color) reads the Int as packed ARGB, so an entry such as
                    // 0xFFFF0000.toInt() gives an opaque red dot 20 dp across.
                    Box(
                        modifier = Modifier
                            .size(20.dp)
                            .clip(CircleShape)
                            .background(Color(color))
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    Text(
                        text = name,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    // The match uses exact Int equality with the stored color, so a stored value
                    // that is not in the list marks no row.
                    if (color == viewModel.floatingLyricsColor) {
                        // The weighted spacer takes the leftover width and pushes the tick to the
                        // row's end.
                        Spacer(modifier = Modifier.weight(1f))
                        Text(
                            "✓",
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}
