/*
 * Graphics-layer block that reads the animated scale state when the layer is applied and uses the
 * same value for both axes. Because of this, scale changes are read in the layer rather than in
 * composition.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

/** 当前行放大：按动画值缩放。 */
internal class CoverLyricsListViewLineScaleLayer(
    private val itemScaleState: State<Float>
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) {
        layer.scaleX = itemScaleState.value
        layer.scaleY = itemScaleState.value
    }
}
