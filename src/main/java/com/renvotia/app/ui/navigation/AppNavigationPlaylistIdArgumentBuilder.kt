/*
 * Typing the playlistId argument as Long makes Navigation parse the route's value into a Long,
 * which the detail route then reads with getLong.
 */
package com.renvotia.app.ui.navigation

import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavType

// navArgument("playlistId") { type = NavType.LongType } of the PlaylistDetail route
internal object AppNavigationPlaylistIdArgumentBuilder : (NavArgumentBuilder) -> Unit {
    override fun invoke(argument: NavArgumentBuilder) {
        argument.type = NavType.LongType
    }
}
