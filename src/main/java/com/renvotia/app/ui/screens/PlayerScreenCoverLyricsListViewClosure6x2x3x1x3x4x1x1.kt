package com.renvotia.app.ui.screens

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

/** 当前行放大：按动画值缩放。 */
internal class PlayerScreenCoverLyricsListViewClosure6x2x3x1x3x4x1x1(
    private val itemScaleState: State<Float>
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) {
        layer.scaleX = itemScaleState.value
        layer.scaleY = itemScaleState.value
    }
}
