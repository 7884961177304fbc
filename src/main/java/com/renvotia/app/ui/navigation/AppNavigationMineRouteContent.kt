/*
 * Hosts the Mine tab. Its four callbacks push one of four destinations onto the back stack:
 * search, a playlist's detail page (with the id put into the route by createRoute), the import
 * screen, or the downloads list.
 */
package com.renvotia.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvotia.app.ui.screens.MineScreen
import com.renvotia.app.viewmodel.MusicViewModel

internal class AppNavigationMineRouteContent(
    private val viewModel: MusicViewModel,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
            scope: AnimatedContentScope,
            backStackEntry: NavBackStackEntry
    ) {
        // These pushes use plain navigate with no popUpTo, so each one adds an entry and Back from
        // any of them returns to this tab.
        MineScreen(viewModel = viewModel,
            onNavigateToSearch = { navController.navigate(Screen.Search.route) },
            onPlaylistClick = { id ->
                navController.navigate(
                        Screen.PlaylistDetail.createRoute(id))
            },
            onImportClick = {
                navController.navigate(Screen.ImportPlaylist.route)
            },
            onDownloadsClick = { navController.navigate(Screen.Downloads.route) }
        )
    }
}
