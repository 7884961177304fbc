/*
 * Click handler that selects one sort mode by writing its string into shared state.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class SortModeClickLambda(
    private val mode: String,
    private val selectedSortMode: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The new mode reaches every composable reading selectedSortMode.value, and those
        // composables then recompose.
        selectedSortMode.value = mode
    }
}
