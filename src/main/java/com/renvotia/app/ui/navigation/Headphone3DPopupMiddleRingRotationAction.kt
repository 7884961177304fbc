/*
 * Spins the middle ring layer about Z by the rotation state and tilts it by fixed angles of 50°
 * about X and −30° about Y.
 */
package com.renvotia.app.ui.navigation

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class Headphone3DPopupMiddleRingRotationAction(private val rotation: State<Float>) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) { layer.rotationZ = rotation.value; layer.rotationX = 50f; layer.rotationY = -30f }
}
