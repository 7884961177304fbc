package com.renvotia.app.ui.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.renvotia.app.viewmodel.MusicViewModel

internal class AppNavigationAppNavigationClosure4x2x1(
    private val viewModel: MusicViewModel,
    private val navController: NavHostController,
) : (NavGraphBuilder) -> Unit {
    override fun invoke(builder: NavGraphBuilder) {
        builder.composable(Screen.Discover.route, content = AppNavigationAppNavigationClosure4x2x1x1(viewModel, navController))
        builder.composable(Screen.Playlist.route, content = AppNavigationAppNavigationClosure4x2x1x2(viewModel))
        builder.composable(Screen.Podcast.route, content = AppNavigationAppNavigationClosure4x2x1x3(viewModel))
        builder.composable(Screen.Mine.route, content = AppNavigationAppNavigationClosure4x2x1x4(viewModel, navController))
        builder.composable(Screen.Search.route, content = AppNavigationAppNavigationClosure4x2x1x5(viewModel, navController))
        builder.composable(Screen.Player.route, content = AppNavigationAppNavigationClosure4x2x1x6(viewModel, navController))
        builder.composable(
            Screen.PlaylistDetail.route,
            arguments = listOf(navArgument("playlistId", AppNavigationAppNavigationClosure4x2x1x7)),
            content = AppNavigationAppNavigationClosure4x2x1x8(viewModel, navController)
        )
        builder.composable(Screen.HotChart.route, content = AppNavigationAppNavigationClosure4x2x1x9(viewModel, navController))
        builder.composable(Screen.AiAudioEffect.route, content = AppNavigationAppNavigationClosure4x2x1x10(viewModel, navController))
        builder.composable(Screen.PlaylistSquare.route, content = AppNavigationAppNavigationClosure4x2x1x11(viewModel, navController))
        builder.composable(Screen.ExternalPlaylistDetail.route, content = AppNavigationAppNavigationClosure4x2x1x12(viewModel, navController))
        builder.composable(Screen.ImportPlaylist.route, content = AppNavigationAppNavigationClosure4x2x1x13(viewModel, navController))
        builder.composable(Screen.Downloads.route, content = AppNavigationAppNavigationClosure4x2x1x14(viewModel, navController))
    }
}
