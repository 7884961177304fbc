/*
 * Decides what a released mini-player swipe does. Dragging is cleared and the animation snaps to
 * the release offset. One of three paths then runs: left past the threshold plays the next track,
 * right past it plays the previous one, and anything shorter springs back. A track switch slides
 * the row off one side, changes the track, then brings the row in from the opposite side.
 */
package com.renvotia.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.renvotia.app.viewmodel.MusicViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 迷你播放器拖动结束时的处理：超过阈值切歌，否则回弹。
 */
internal class MiniPlayerSwipeDragEndAction(
    private val commitOffsetPx: Float,
    private val coroutineScope: CoroutineScope,
    private val dragOffsetPx: MutableFloatState,
    private val isDragging: MutableState<Boolean>,
    private val isSettling: MutableState<Boolean>,
    private val containerWidthPx: MutableFloatState,
    private val settleOffsetAnim: Animatable<Float, AnimationVector1D>,
    private val swipeThresholdPx: Float,
    private val viewModel: MusicViewModel,
    private val dragHintText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The offset is captured before dragOffsetPx is zeroed, because the reset would otherwise
        // lose where the finger let go.
        val releaseOffset = dragOffsetPx.floatValue
        isDragging.value = false
        dragOffsetPx.floatValue = 0f
        isSettling.value = true
        // The width is 0 before the first size report, so the fixed commit distance is used
        // instead.
        val slideWidth = if (containerWidthPx.floatValue > 0f) {
            containerWidthPx.floatValue
        } else {
            commitOffsetPx
        }
        coroutineScope.launch {
            settleOffsetAnim.snapTo(releaseOffset)
            when {
                // With a 72 px threshold, a release at -80 px or exactly -72 px plays the next
                // track, while -50 px springs back.
                releaseOffset <= -swipeThresholdPx -> {
                    dragHintText.value = "切到下一首"
                    settleOffsetAnim.animateTo(
                        targetValue = -slideWidth,
                        animationSpec = tween(
                            durationMillis = 200,
                            easing = LinearOutSlowInEasing,
                        ),
                    )
                    // The track changes after the 200 ms exit slide, while the row sits fully
                    // outside its width.
                    viewModel.playNext()
                    // The row re-enters from the right at 35% of the width; for a 1000 px row it
                    // snaps to 350 px and eases to 0 in 250 ms.
                    settleOffsetAnim.snapTo(slideWidth * 0.35f)
                    settleOffsetAnim.animateTo(
                        targetValue = 0f,
                        animationSpec = tween(
                            durationMillis = 250,
                            easing = LinearOutSlowInEasing,
                        ),
                    )
                }

                releaseOffset >= swipeThresholdPx -> {
                    dragHintText.value = "切到上一首"
                    settleOffsetAnim.animateTo(
                        targetValue = slideWidth,
                        animationSpec = tween(
                            durationMillis = 200,
                            easing = LinearOutSlowInEasing,
                        ),
                    )
                    viewModel.playPrevious()
                    // This mirrors the next-track path, so the row re-enters from the left.
                    settleOffsetAnim.snapTo(-slideWidth * 0.35f)
                    settleOffsetAnim.animateTo(
                        targetValue = 0f,
                        animationSpec = tween(
                            durationMillis = 250,
                            easing = LinearOutSlowInEasing,
                        ),
                    )
                }

                else -> {
                    // A dampingRatio below 1 allows a small overshoot on short drags.
                    settleOffsetAnim.animateTo(
                        targetValue = 0f,
                        animationSpec = spring(
                            dampingRatio = 0.82f,
                            stiffness = 520f,
                        ),
                    )
                }
            }
            // A new drag's stop cancels the running animation and ends this coroutine early. In
            // that case drag start resets isSettling and the hint itself.
            isSettling.value = false
            dragHintText.value = "左滑下一首 · 右滑上一首"
        }
    }
}
