/*
 * Checks that the hot chart list comes back scrolled to where the user left it after the screen is
 * removed from composition and shown again. The test fills the view model with 50 songs and
 * scrolls to index 30. It then flips a `mutableStateOf` flag to drop `HotChartScreen` and compose
 * it again. The same view model is passed both times and the screen is fully removed in between,
 * so the restored position has to come from state held outside the composable.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToIndex
import com.renvotia.app.data.model.Song
import com.renvotia.app.viewmodel.MusicViewModel
import com.renvotia.app.viewmodel.VmTestEnv
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class HotChartScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun reopensAtSavedPosition() {
        VmTestEnv.freshStorage()
        val vm = MusicViewModel(VmTestEnv.app)
        // Waits for the view model's own chart loading to finish, so that its result cannot
        // overwrite the list assigned on the next line.
        VmTestEnv.waitUntil { !vm.isChartsLoading }
        // Titles run from 热歌1 to 热歌50, so index 30 holds 热歌31, which is the text the later
        // assertions look for.
        vm.hotChart = (1..50).map { Song(id = it.toLong(), title = "热歌$it", coverUrl = "c") }
        var open by mutableStateOf(true)
        rule.setContent { if (open) HotChartScreen(vm) {} }
        rule.onNode(hasScrollToNodeAction()).performScrollToIndex(30)
        // Setting the flag to false removes `HotChartScreen` from composition. The write runs
        // inside `runOnIdle`, after the scroll has settled.
        rule.runOnIdle { open = false }
        rule.onNodeWithText("热歌31").assertDoesNotExist()
        // The list is not scrolled again after this point, so 热歌31 can only be displayed if the
        // saved position was applied.
        rule.runOnIdle { open = true }
        rule.onNodeWithText("热歌31").assertIsDisplayed()
    }
}
