/*
 * Mirrors each progress value into dragValue, but drops every value that arrives while isDragging
 * is true, so a drag in progress is never overwritten.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class MinimalBottomControlsProgressCollector(
    private val isDragging: MutableState<Boolean>,
    private val dragValue: MutableFloatState
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        if (!isDragging.value) {
            dragValue.floatValue = value
        }
    }
}
