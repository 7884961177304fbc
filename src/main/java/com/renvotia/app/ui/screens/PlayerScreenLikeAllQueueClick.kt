/*
 * Likes each queued song that isFavorite does not already report as a favorite, so toggleLike runs
 * only on those songs.
 */
package com.renvotia.app.ui.screens

import com.renvotia.app.viewmodel.MusicViewModel

internal class PlayerScreenLikeAllQueueClick(
    private val viewModel: MusicViewModel
) : () -> Unit {
    override fun invoke() {
        val queue = viewModel.queue
        if (queue.isNotEmpty()) {
            queue.forEach { queueItem ->
                if (!viewModel.isFavorite(queueItem)) viewModel.toggleLike(queueItem)
            }
        }
    }
}
