package com.renvotia.app.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class MusicViewModelLoadChartsConcurrentlyClosure1x1(
    private val viewModel: MusicViewModel
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val hotDeferred = scope.async(block = MusicViewModelLoadChartsConcurrentlyHotDeferredClosure1x1x1())
        val risingDeferred = scope.async(block = MusicViewModelLoadChartsConcurrentlyRisingDeferredClosure1x1x1())
        val newDeferred = scope.async(block = MusicViewModelLoadChartsConcurrentlyNewDeferredClosure1x1x1())
        val originalDeferred = scope.async(block = MusicViewModelLoadChartsConcurrentlyOriginalDeferredClosure1x1x1())
        viewModel.hotChart = hotDeferred.await()
        viewModel.risingChart = risingDeferred.await()
        viewModel.newChart = newDeferred.await()
        viewModel.originalChart = originalDeferred.await()
    }
}
