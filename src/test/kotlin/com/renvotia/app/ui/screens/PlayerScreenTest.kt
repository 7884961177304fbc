package com.renvotia.app.ui.screens

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.renvotia.app.data.model.LyricLine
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
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class PlayerScreenTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Built on first use, inside a test method, and shared by that test's calls.
     */
    private val vm by lazy { MusicViewModel(ApplicationProvider.getApplicationContext()) }
    private val lines = List(40) { LyricLine(it * 1000L, "第${it}行歌词") }

    private fun show(style: MusicViewModel.PlayerStyle, lyrics: List<LyricLine>) {
        vm.changePlayerStyle(style)
        vm.lyrics = lyrics
        vm.currentLyricIndex = 0
        rule.setContent { PlayerScreen(vm, onBack = {}) }
    }

    @Test
    fun emptyLyricsShowPlaceholder() {
        show(MusicViewModel.PlayerStyle.COVER, emptyList())
        rule.onNodeWithText("暂无歌词").assertIsDisplayed()
    }

    @Test
    fun highlightedLineFollowsCurrentIndex() {
        show(MusicViewModel.PlayerStyle.COVER, lines)
        rule.onNodeWithText("第0行歌词").assertIsDisplayed()
        rule.runOnIdle { vm.currentLyricIndex = 30 }
        rule.onNodeWithText("第30行歌词").assertIsDisplayed()
        rule.onNodeWithText("第0行歌词").assertDoesNotExist()
    }

    @Test
    fun immersiveFollowsIndexAndTapSeeks() {
        show(MusicViewModel.PlayerStyle.IMMERSIVE, lines)
        rule.runOnIdle { vm.currentLyricIndex = 25 }
        rule.onNodeWithText("第25行歌词").assertIsDisplayed()
        rule.onNodeWithText("第0行歌词").assertDoesNotExist()
        rule.onNodeWithText("第26行歌词").performClick()
        rule.runOnIdle { assertTrue(vm.positionMs == 26_000L || vm.player.currentPosition == 26_000L) }
    }

    @Test
    fun queueLikeAllRemoveAndClear() {
        // Two songs with distinct `platformId` values. Only the first is a favourite beforehand,
        // so 全部喜欢 has to mark the second one too.
        vm.queue = listOf(Song(title = "歌A", platformId = "a"), Song(title = "歌B", platformId = "b"))
        vm.favorites = listOf(vm.queue[0])
        show(MusicViewModel.PlayerStyle.COVER, emptyList())
        rule.onNodeWithContentDescription("播放列表").performClick()
        rule.onNodeWithText("全部喜欢").performClick()
        rule.runOnIdle { assertTrue(vm.queue.all { vm.isFavorite(it) }) }
        // The first 移除 button belongs to 歌A, which leaves only 歌B in the queue.
        rule.onAllNodesWithContentDescription("移除")[0].performClick()
        rule.runOnIdle { assertEquals(listOf("歌B"), vm.queue.map { it.title }) }
        rule.onNodeWithText("清空队列").performClick()
        rule.runOnIdle { assertTrue(vm.queue.isEmpty()) }
    }
}
