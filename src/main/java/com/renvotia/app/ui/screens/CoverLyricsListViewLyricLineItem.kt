/*
 * Renders one row of the cover lyrics list in one of three looks. Row 0 shows bouncing intro dots
 * before the song starts. A line with no letters or digits shows dimmed bouncing dots. Any other
 * line shows its text with an optional translation below. Dimming and dot height depend on the
 * row's distance from effectiveIndex, and alpha and scale animate as the current line moves. The
 * current line switches to KaraokeLyricLine, driven by activePositionProvider, when word timings
 * exist.
 */
package com.renvotia.app.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvotia.app.data.model.LyricLine

/**
 * items is indexed directly by the lazy-list index, so it must cover every index the list asks
 * for. The State parameters are read inside invoke, so their changes recompose the row.
 */
class CoverLyricsListViewLyricLineItem(
    private val items: List<LyricLine>,
    private val effectiveIndex: Int,
    private val isInIntroState: State<Boolean>,
    private val userScrollingState: MutableState<Boolean>,
    private val seekTargetIndexState: State<Int>,
    private val hasWordLyrics: Boolean,
    private val activePositionProvider: () -> Float
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val line = items[index]
        // During the intro no row counts as current, not even the one at effectiveIndex.
        val isCurrent = !isInIntroState.value && index == effectiveIndex
        // The seek target only counts while the user is scrolling.
        val isSeekTarget = userScrollingState.value && index == seekTargetIndexState.value
        // Distance from the current line, for example index 7 with effectiveIndex 5 gives 2. It is
        // computed from effectiveIndex even during the intro.
        val diff = Math.abs(index - effectiveIndex)
        // Only row 0 draws the intro dots. Other rows fall through to normal rendering during the
        // intro, with none of them marked current.
        if (index == 0 && isInIntroState.value) {
            // Intro placeholder: three bouncing dots before the first line starts
            val infTransition = rememberInfiniteTransition("intro_$index")
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 18.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                for (dotIdx in 0 until 3) {
                    // Each dot rises 10 dp and back, taking 360 ms per half cycle. The dots start
                    // after delays of 0, 110 and 220 ms, so they move as a wave.
                    val y by infTransition.animateFloat(
                        0f,
                        -10f,
                        infiniteRepeatable(tween(360, dotIdx * 110, FastOutSlowInEasing), RepeatMode.Reverse),
                        "intro_b${dotIdx}_$index"
                    )
                    // Alpha pulses between 0.28 and 0.92 with the same timing as the bounce, so
                    // each dot is brightest at the top.
                    val a by infTransition.animateFloat(
                        0.28f,
                        0.92f,
                        infiniteRepeatable(tween(360, dotIdx * 110, FastOutSlowInEasing), RepeatMode.Reverse),
                        "intro_a${dotIdx}_$index"
                    )
                    Box(
                        Modifier.size(9.dp)
                            .offset(y = y.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = a))
                    )
                    // Three dots need only two gaps, so no spacer follows the last dot.
                    if (dotIdx < 2) {
                        Spacer(Modifier.width(9.dp))
                    }
                }
            }
            // The early return keeps the intro row from also drawing its lyric text.
            return
        }
        // A line counts as instrumental when no character is a letter or digit. Empty text also
        // qualifies, because the loop never clears the flag.
        var allPunct = true
        for (c in line.text) {
            if (c.isLetterOrDigit()) {
                allPunct = false
                break
            }
        }
        if (allPunct) {
            // Line without letters or digits (instrumental gap): show dots dimmed by distance
            val dotAlphaPeak = if (isCurrent) 0.92f else if (diff == 1) 0.55f else if (diff == 2) 0.32f else 0.14f
            // The current row and its direct neighbours bounce the full 10 dp. Rows two or more
            // away jump only 4 dp.
            val jump = if (!isCurrent && diff > 1) -4f else -10f
            val infTransition = rememberInfiniteTransition("inst_$index")
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 18.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                for (dotIdx in 0 until 3) {
                    val y by infTransition.animateFloat(
                        0f,
                        jump,
                        infiniteRepeatable(tween(360, dotIdx * 110, FastOutSlowInEasing), RepeatMode.Reverse),
                        "inst_b${dotIdx}_$index"
                    )
                    val a by infTransition.animateFloat(
                        dotAlphaPeak * 0.28f,
                        dotAlphaPeak,
                        infiniteRepeatable(tween(360, dotIdx * 110, FastOutSlowInEasing), RepeatMode.Reverse),
                        "inst_a${dotIdx}_$index"
                    )
                    Box(
                        Modifier.size(9.dp)
                            .offset(y = y.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = a))
                    )
                    if (dotIdx < 2) {
                        Spacer(Modifier.width(9.dp))
                    }
                }
            }
            return
        }
        // Target text alpha is 0 for the seek target, which takes precedence over current.
        // Otherwise it is 1 for the current line, 0.65, 0.42 and 0.25 at distances 1 to 3, and
        // 0.14 beyond.
        val na = if (isSeekTarget) 0f else if (isCurrent) 1f else if (diff == 1) 0.65f else if (diff == 2) 0.42f else if (diff == 3) 0.25f else 0.14f
        // Animating over 400 ms eases the dimming as the current line changes instead of jumping.
        val alpha by animateFloatAsState(
            na,
            tween(400, easing = FastOutSlowInEasing),
            label = "lyricAlpha"
        )
        Box(Modifier.fillMaxWidth()) {
            // The current line eases to 6% larger over 280 ms. The State object itself, not its
            // value, is handed to the layer block.
            val itemScaleState = animateFloatAsState(
                if (isCurrent) 1.06f else 1f,
                tween(280, easing = FastOutSlowInEasing),
                label = "scale_$index"
            )
            // Remembered per state object, so the graphicsLayer modifier gets the same block
            // instance across recompositions.
            val scaleBlock = remember(itemScaleState) {
                CoverLyricsListViewLineScaleLayer(itemScaleState)
            }
            Column(
                Modifier.fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 10.dp)
                    .graphicsLayer(scaleBlock)
            ) {
                // Karaoke rendering needs the current line, word timings on this line, and the
                // hasWordLyrics flag. It uses its own fixed colours, so the animated alpha does
                // not apply to it.
                if (isCurrent && line.words.isNotEmpty() && hasWordLyrics) {
                    KaraokeLyricLine(
                        line.text,
                        line.words,
                        activePositionProvider,
                        Color.White,
                        Color.White.copy(alpha = 0.35f),
                        TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Bold),
                        Modifier.fillMaxWidth(),
                        TextAlign.Start
                    )
                } else {
                    // Plain lyric text is bold only when current and is cut with an ellipsis after
                    // three lines.
                    Text(
                        text = line.text,
                        color = Color.White.copy(alpha = alpha),
                        fontSize = 17.sp,
                        fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
                        textAlign = TextAlign.Start,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 3
                    )
                }
                // The translation shows only when non-empty, at 60% of the line's animated alpha,
                // for example 0.39 for a settled neighbour at 0.65. It appears under the karaoke
                // line too.
                if (line.ttext.isNotEmpty()) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = line.ttext,
                        color = Color.White.copy(alpha = alpha * 0.6f),
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                }
            }
        }
    }
}
