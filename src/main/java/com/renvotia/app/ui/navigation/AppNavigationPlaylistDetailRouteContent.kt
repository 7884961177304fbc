/*
 * Hosts the playlist detail route. It reads the numeric playlist id from the back stack entry and
 * passes it, with a back callback, to PlaylistDetailScreen.
 */
package com.renvotia.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvotia.app.ui.screens.PlaylistDetailScreen
import com.renvotia.app.viewmodel.MusicViewModel

internal class AppNavigationPlaylistDetailRouteContent(
    private val viewModel: MusicViewModel,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
            scope: AnimatedContentScope,
            backStackEntry: NavBackStackEntry
    ) {
        // The route builder declares this argument as LongType. If the arguments bundle is null,
        // the fallback is 0L, and PlaylistDetailScreen receives that value as is.
        val playlistId = backStackEntry.arguments?.getLong("playlistId") ?: 0L
        PlaylistDetailScreen(viewModel, playlistId, { navController.popBackStack() })
    }
}
