/*
 * Starts the four chart fetches as concurrent async children of the given scope, then awaits them
 * in a fixed order and assigns each result to its view-model chart field. If a child throws, await
 * rethrows the exception and the fields after it stay unassigned.
 */
package com.renvotia.app.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class LoadChartsConcurrentlyBody(
    private val viewModel: MusicViewModel
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val hotDeferred = scope.async(block = HotChartTask())
        val risingDeferred = scope.async(block = NeteaseHotChartTask())
        val newDeferred = scope.async(block = KuwoHotChartTask())
        val originalDeferred = scope.async(block = KugouHotChartTask())
        viewModel.hotChart = hotDeferred.await()
        viewModel.risingChart = risingDeferred.await()
        viewModel.newChart = newDeferred.await()
        viewModel.originalChart = originalDeferred.await()
    }
}
