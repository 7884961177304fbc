/*
 * Suspending block that animates the given scroll state to its bottom, using maxValue as read when
 * the call begins.
 */
package com.renvotia.app.ui.screens

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope

internal class SettingsDialogLogScrollToEndEffect(
    private val scrollState: ScrollState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scrollState.animateScrollTo(scrollState.maxValue)
    }
}
