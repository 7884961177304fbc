/*
 * Springs the mini player's offset back to 0 without bounce, then clears the settling flag and
 * restores the default swipe hint. A cancelled drag uses it after the caller has snapped the
 * animation to the release offset.
 */
package com.renvotia.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * 将偏移回弹到 0 后结束归位状态并恢复提示文字。
 */
internal class MiniPlayerSwipeCancelSettleEffect(
    private val settleOffsetAnim: Animatable<Float, AnimationVector1D>,
    private val isSettling: MutableState<Boolean>,
    private val dragHintText: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        settleOffsetAnim.animateTo(
            targetValue = 0f,
            animationSpec = spring(
                dampingRatio = Spring.DampingRatioNoBouncy,
                stiffness = Spring.StiffnessMediumLow,
            ),
        )
        // Reached only if the spring completes. When a new drag stops the animation, these lines
        // are skipped.
        isSettling.value = false
        dragHintText.value = "左滑下一首 · 右滑上一首"
    }
}
