/*
 * Tests the search results screen: platform chips with counts, filtering, sorting by title,
 * play-all and the empty state. Each test builds a new view model and assigns `onlineResults`
 * before composing. `top` reads a row's top edge in root coordinates, so comparing two rows tells
 * their order on screen.
 */
package com.renvotia.app.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.renvotia.app.data.model.Song
import com.renvotia.app.viewmodel.MusicViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SearchScreenTest {
    @get:Rule
    val rule = createComposeRule()

    private lateinit var vm: MusicViewModel

    /**
     * Titles are given in B, A, C order. Two songs share one platform and one has the other, so
     * the chips read 3, 2 and 1.
     */
    private val songs = listOf(
        Song(id = 1, title = "B歌", artist = "乙", platform = "QQ音乐", platformId = "1"),
        Song(id = 2, title = "A歌", artist = "甲", platform = "网易云", platformId = "2"),
        Song(id = 3, title = "C歌", artist = "丙", platform = "QQ音乐", platformId = "3")
    )

    private fun show(results: List<Song>) {
        vm = MusicViewModel(ApplicationProvider.getApplicationContext())
        vm.onlineResults = results
        rule.setContent { SearchScreen(viewModel = vm, onBack = {}) }
    }

    /**
     * `fetchSemanticsNode` fails when no node, or more than one node, has the text.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun chipsShowPlatformCountsAndFilter() {
        show(songs)
        rule.onNodeWithText("全部(3)").assertExists()
        rule.onNodeWithText("QQ音乐(2)").assertExists()
        rule.onNodeWithText("网易云(1)").performClick()
        rule.onNodeWithText("A歌").assertExists()
        rule.onNodeWithText("B歌").assertDoesNotExist()
        rule.onNodeWithText("找到 1 首相关歌曲").assertExists()
    }

    @Test
    fun sortReordersAndPlayAllPlaysFromTheFirst() {
        show(songs)
        // Before any sort, rows keep the order of `onlineResults`, so B sits above A.
        assertTrue(top("B歌") < top("A歌"))
        // Sorting by 歌名 orders the rows A, B, C by title.
        rule.onNodeWithText("歌名").performClick()
        assertTrue(top("A歌") < top("B歌") && top("B歌") < top("C歌"))
        // 播放全部 follows the displayed, sorted order. The queue becomes A, B, C and playback starts
        // at A.
        rule.onNodeWithText("播放全部").performClick()
        rule.waitForIdle()
        assertEquals(listOf("A歌", "B歌", "C歌"), vm.queue.map { it.title })
        assertEquals("A歌", vm.currentSong?.title)
    }

    @Test
    fun searchWithNoResultShowsEmptyState() {
        show(emptyList())
        // An empty result list does not show the empty message before any search has run.
        rule.onNodeWithText("没有找到相关歌曲").assertDoesNotExist()
        // `isSearching` goes true and then false, with an idle frame in between so the screen sees
        // both values. This stands for a finished search that found nothing, after which the
        // message must appear.
        rule.runOnIdle { vm.isSearching = true }
        rule.waitForIdle()
        rule.runOnIdle { vm.isSearching = false }
        rule.onNodeWithText("没有找到相关歌曲").assertExists()
    }
}
