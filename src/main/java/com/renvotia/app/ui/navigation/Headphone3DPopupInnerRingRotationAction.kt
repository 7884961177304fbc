package com.renvotia.app.ui.navigation

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class Headphone3DPopupInnerRingRotationAction(private val ring3: State<Float>) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) { layer.rotationZ = ring3.value; layer.rotationX = -40f; layer.rotationY = 30f }
}
