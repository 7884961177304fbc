/*
 * Lists the app's navigation destinations, each one a singleton holding its route string.
 */
package com.renvotia.app.ui.navigation

sealed class Screen(val route: String) {
    object Discover : Screen("discover")
    object Playlist : Screen("playlist")
    object Podcast : Screen("podcast")
    object Mine : Screen("mine")
    object Search : Screen("search")
    object Player : Screen("player")
    object HotChart : Screen("hot_chart")
    object PlaylistSquare : Screen("playlist_square")
    object ImportPlaylist : Screen("import_playlist")
    object ExternalPlaylistDetail : Screen("external_playlist_detail")
    object Downloads : Screen("downloads")
    object AiAudioEffect : Screen("ai_audio_effect")
    /**
     * The route holds a {playlistId} placeholder, which createRoute fills in; for example, 42
     * gives playlist_detail/42.
     */
    object PlaylistDetail : Screen("playlist_detail/{playlistId}") {
        fun createRoute(id: Long): String = "playlist_detail/$id"
    }
}
