package com.renvotia.app.viewmodel

import kotlinx.coroutines.CoroutineScope

internal class ExtractAdaptiveColorsUpdate(
    private val viewModel: MusicViewModel,
    private val hsvA: FloatArray,
    private val hsvB: FloatArray,
    private val hsvS: FloatArray,
    private val hsvV: FloatArray
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.adaptivePrimaryArgb    = android.graphics.Color.HSVToColor(hsvA)
        viewModel.adaptiveBgArgb         = android.graphics.Color.HSVToColor(hsvB)
        viewModel.adaptiveSurfaceArgb    = android.graphics.Color.HSVToColor(hsvS)
        viewModel.adaptiveSurfaceVarArgb = android.graphics.Color.HSVToColor(hsvV)
    }
}
