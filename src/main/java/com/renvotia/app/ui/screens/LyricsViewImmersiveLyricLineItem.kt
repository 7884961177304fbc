package com.renvotia.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renvotia.app.data.model.LyricLine

internal class LyricsViewImmersiveLyricLineItem (
    private val lyrics: List<LyricLine>,
    private val currentIndex: Int,
    private val onLyricSeek: ((LyricLine) -> Unit)?,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val userScrolling: androidx.compose.runtime.MutableState<Boolean>,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val containerHeight: androidx.compose.runtime.MutableIntState,
    private val lastScrolledIndex: androidx.compose.runtime.MutableIntState,
    private val autoScrolling: androidx.compose.runtime.MutableState<Boolean>,
    private val isFirstLayout: androidx.compose.runtime.MutableState<Boolean>,
    private val baseFontSize: Float,
    private val currentColor: Color,
    private val normalColor: Color
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val line = lyrics[index]
        val isCurrent = index == currentIndex
        val distance = kotlin.math.abs(index - currentIndex)

        // 根据与当前行的距离计算透明度
        val alpha = when {
            isCurrent -> 1.0f
            distance == 1 -> 0.6f
            distance == 2 -> 0.4f
            distance == 3 -> 0.3f
            else -> 0.2f
        }

        val hasTranslation = line.ttext.isNotEmpty()

        // 使用 Box 确保内容居中
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp)
                .clip(RoundedCornerShape(18.dp))
                .clickable(
                    enabled = onLyricSeek != null,
                    onClick = LyricsViewImmersiveSeekToLineClick(
                        onLyricSeek,
                        line,
                        coroutineScope,
                        userScrolling,
                        index,
                        lyrics,
                        listState,
                        containerHeight,
                        lastScrolledIndex,
                        autoScrolling,
                        isFirstLayout
                    )
                )
                .padding(horizontal = 0.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            // 创建一个内部 Column 来垂直排列歌词和翻译，并确保它们在 Box 中居中
            Column(
                modifier = Modifier.fillMaxWidth(0.9f),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // 主歌词
                Text(
                    text = line.text,
                    color = if (isCurrent)
                        currentColor else
                        normalColor.copy(alpha = alpha),
                    style = MaterialTheme.typography.bodyLarge.copy(
                        fontSize = baseFontSize.sp,
                        fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
                        lineHeight = (baseFontSize * 1.4f).sp
                    ),
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )

                // 翻译
                if (hasTranslation) {
                    Text(
                        text = line.ttext,
                        color = if (isCurrent)
                            currentColor.copy(alpha = 0.7f)
                        else
                            normalColor.copy(alpha = alpha * 0.6f),
                        style = MaterialTheme.typography.bodyMedium.copy(
                            fontSize = (baseFontSize * 0.82f).sp,
                            fontWeight = FontWeight.Normal,
                            lineHeight = (baseFontSize * 1.2f).sp
                        ),
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                }
            }
        }
    }
}
