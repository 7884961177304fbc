/*
 * Click handler that passes the whole captured song list to the view model to be played.
 */
package com.renvotia.app.ui.screens

import com.renvotia.app.data.model.Song
import com.renvotia.app.viewmodel.MusicViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class PlayAllClickLambda(
    private val viewModel: MusicViewModel,
    private val sortedResults: List<Song>
) : () -> Unit {
    override fun invoke() {
        // Uses the list held since construction, so playback follows the order sortedResults had
        // when the handler was built.
        viewModel.playAllFromList(sortedResults)
    }
}
