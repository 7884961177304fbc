/*
 * Prepares the mini player for a new drag. It halts any settle animation, dismisses the first-run
 * swipe guide permanently, and switches the offset from animation-driven to finger-driven. The
 * drag offset is seeded from the animation's current value, so a row grabbed mid-animation stays
 * in place.
 */
package com.renvotia.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.renvotia.app.data.LocalStorage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 迷你播放器拖动开始时的处理。
 */
internal class MiniPlayerSwipeDragStartAction(
    private val coroutineScope: CoroutineScope,
    private val settleOffsetAnim: Animatable<Float, AnimationVector1D>,
    private val showSwipeGuide: MutableState<Boolean>,
    private val guideTargetOffsetPx: MutableFloatState,
    private val isSettling: MutableState<Boolean>,
    private val isDragging: MutableState<Boolean>,
    private val dragOffsetPx: MutableFloatState,
    private val dragHintText: MutableState<String>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // stop is a suspend call, so it is launched; the state updates below run at once without
        // waiting for it.
        coroutineScope.launch {
            settleOffsetAnim.stop()
        }
        if (showSwipeGuide.value) {
            showSwipeGuide.value = false
            guideTargetOffsetPx.floatValue = 0f
            LocalStorage.saveMiniPlayerSwipeHintShown(true)
        }
        isSettling.value = false
        isDragging.value = true
        dragOffsetPx.floatValue = settleOffsetAnim.value
        dragHintText.value = "左滑下一首 · 右滑上一首"
    }
}
