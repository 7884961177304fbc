/*
 * Hosts the import playlist route. Back pops the entry, and a successful import leads to the new
 * playlist's detail page.
 */
package com.renvotia.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvotia.app.ui.screens.ImportPlaylistScreen
import com.renvotia.app.viewmodel.MusicViewModel

internal class AppNavigationImportPlaylistRouteContent(
    private val viewModel: MusicViewModel,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
            scope: AnimatedContentScope,
            backStackEntry: NavBackStackEntry
    ) {
        // onImportSuccess pops before it navigates. In the reverse order the finished import
        // screen would stay under the detail page, and Back would return to it.
        ImportPlaylistScreen(
            viewModel = viewModel,
            onBack = { navController.popBackStack() },
            onImportSuccess = { playlistId ->
                // Replace the import screen with the imported playlist's detail screen
                navController.popBackStack()
                navController.navigate(
                        Screen.PlaylistDetail.createRoute(playlistId))
            }
        )
    }
}
