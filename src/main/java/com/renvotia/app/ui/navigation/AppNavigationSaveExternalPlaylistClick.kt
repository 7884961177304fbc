/*
 * Saves the viewed external playlist to the user's own playlists. When an id comes back, it swaps
 * the external detail page for the saved playlist's detail page; when the id is null, nothing
 * changes.
 */
package com.renvotia.app.ui.navigation

import androidx.navigation.NavHostController
import com.renvotia.app.viewmodel.MusicViewModel

internal class AppNavigationSaveExternalPlaylistClick(private val viewModel: MusicViewModel, private val navController: NavHostController) : Function0<Unit> {
    override fun invoke(): Unit {
        val newId = viewModel.saveExternalPlaylistToMine()
        if (newId != null) {
            navController.popBackStack()
            navController.navigate(Screen.PlaylistDetail.createRoute(newId))
        }
    }
}
