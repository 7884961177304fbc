/*
 * Suspend step that converts four precomputed HSV triples into ARGB ints and stores them as the
 * view model's adaptive primary, background, surface and surface-variant colors. Each array must
 * hold hue, saturation and value in the order HSVToColor expects, and every resulting color is
 * fully opaque.
 */
package com.renvotia.app.viewmodel

import kotlinx.coroutines.CoroutineScope

internal class ExtractAdaptiveColorsUpdate(
    private val viewModel: MusicViewModel,
    private val primaryHsv: FloatArray,
    private val bgHsv: FloatArray,
    private val surfaceHsv: FloatArray,
    private val surfaceVarHsv: FloatArray
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.adaptivePrimaryArgb    = android.graphics.Color.HSVToColor(primaryHsv)
        viewModel.adaptiveBgArgb         = android.graphics.Color.HSVToColor(bgHsv)
        viewModel.adaptiveSurfaceArgb    = android.graphics.Color.HSVToColor(surfaceHsv)
        viewModel.adaptiveSurfaceVarArgb = android.graphics.Color.HSVToColor(surfaceVarHsv)
    }
}
