/*
 * Hosts the playlist square route. Back pops this entry. Choosing a platform playlist loads it
 * into the view model and then opens the external playlist detail route.
 */
package com.renvotia.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvotia.app.ui.screens.PlaylistSquareScreen
import com.renvotia.app.viewmodel.MusicViewModel

internal class AppNavigationPlaylistSquareRouteContent(private val viewModel: MusicViewModel, private val navController: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(composableScope: AnimatedContentScope, backStackEntry: NavBackStackEntry): Unit {
        PlaylistSquareScreen(
            this.viewModel,
            { navController.popBackStack() },
            { platform, playlistId ->
                viewModel.loadExternalPlaylistForView(platform, playlistId)
                // The detail route takes no arguments, so the loading call above is what supplies
                // the chosen playlist, through the view model.
                navController.navigate(Screen.ExternalPlaylistDetail.route)
            }
        )
    }
}
