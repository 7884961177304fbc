/*
 * Renders the Discover route by giving DiscoverScreen the shared view model and seven callbacks.
 * Six callbacks push a destination onto the NavHostController's back stack, so Back returns here.
 * The seventh loads a playlist into the view model first and then pushes the external playlist
 * detail route.
 */
package com.renvotia.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvotia.app.ui.screens.DiscoverScreen
import com.renvotia.app.viewmodel.MusicViewModel

internal class AppNavigationDiscoverRouteContent(private val viewModel: MusicViewModel, private val navController: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(composableScope: AnimatedContentScope, backStackEntry: NavBackStackEntry): Unit {
        DiscoverScreen(
            this.viewModel,
            { navController.navigate(Screen.Search.route) },
            { id -> navController.navigate(Screen.PlaylistDetail.createRoute(id)) },
            { navController.navigate(Screen.HotChart.route) },
            { navController.navigate(Screen.PlaylistSquare.route) },
            { navController.navigate(Screen.ImportPlaylist.route) },
            { platform, playlistId ->
                viewModel.loadExternalPlaylistForView(platform, playlistId)
                // Loading is started before navigating because the ExternalPlaylistDetail route
                // carries no arguments, so the detail screen can find the chosen playlist only
                // through the shared view model.
                navController.navigate(Screen.ExternalPlaylistDetail.route)
            }
        )
    }
}
