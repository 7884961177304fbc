/*
 * Drives the profile screen under Robolectric. It checks that each card opens its dialog and
 * closes it again, that the downloads card fires its callback, and that the settings page changes
 * view model state. `setUp` builds a view model over `LocalStorage` and composes `MineScreen` once
 * per test. The helpers `tap` and `opens` scroll the one scrollable container to a text before
 * clicking, because entries further down may not be on screen.
 */
package com.renvotia.app.ui.screens

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.renvotia.app.data.CrashLogEntry
import com.renvotia.app.data.LocalStorage
import com.renvotia.app.viewmodel.MusicViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35]) // no size qualifier: with one, a text field in a dialog never idles (robolectric#8460)
class MineScreenTest {
    @get:Rule
    val rule = createComposeRule()

    private lateinit var vm: MusicViewModel
    /**
     * Set only by the `onDownloadsClick` lambda. The other callbacks are empty, so this flag is
     * the only visible trace of navigation.
     */
    private var downloadsOpened = false

    @Before
    fun setUp() {
        // Storage is initialised before the view model is constructed, and the view model is then
        // handed to the composition.
        LocalStorage.init(ApplicationProvider.getApplicationContext())
        vm = MusicViewModel(ApplicationProvider.getApplicationContext())
        rule.setContent {
            MineScreen(
                viewModel = vm, onNavigateToSearch = {}, onPlaylistClick = {}, onImportClick = {},
                onDownloadsClick = { downloadsOpened = true }
            )
        }
    }

    /**
     * `onNode(hasScrollToNodeAction())` fails unless exactly one scrollable node exists.
     * `performScrollToNode` brings the matching text into view before the click.
     */
    private fun tap(text: String) {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        rule.onNodeWithText(text).performClick()
    }

    /**
     * Taps a card, checks that the dialog title appears, presses the close button (关闭 unless given
     * another) and checks that the title is gone. Each call therefore leaves no dialog open for
     * the next one.
     */
    private fun opens(card: String, title: String, close: String = "关闭") {
        tap(card)
        rule.onNodeWithText(title).assertIsDisplayed()
        rule.onNodeWithText(close).performClick()
        rule.onNodeWithText(title).assertDoesNotExist()
    }

    @Test
    fun cardsAndIconsOpenTheirDialogs() {
        // Scrolls to the 官方社区 entry and checks that it is displayed before any dialog is tried.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("官方社区"))
        rule.onNodeWithText("官方社区").assertIsDisplayed()
        opens("最近播放", "播放历史")
        opens("我的收藏", "收藏列表")
        opens("API设置", "API 配置")
        opens("落雪插件", "插件管理")
        opens("赞助支持", "赞助验证")
        // The new playlist dialog is closed with 取消 rather than the default close text, so it is
        // driven by hand instead of through `opens`.
        tap("新建歌单")
        rule.onNodeWithText("歌单名称").assertIsDisplayed()
        rule.onNodeWithText("取消").performClick()
        tap("下载管理")
        assertTrue(downloadsOpened)

        rule.onNodeWithText("设置").performClick()
        // Two nodes read 设置 after the click. Excluding clickable nodes leaves the page title
        // rather than the entry that was tapped.
        rule.onNode(hasText("设置") and !hasClickAction()).assertIsDisplayed()
        // Crash logs are injected straight into the view model after the settings page is open.
        // 崩溃日志 is then scrolled into view and opens the list, and tapping the boom entry opens its
        // detail dialog.
        vm.crashLogs = listOf(CrashLogEntry(0L, "boom"))
        rule.onNodeWithText("崩溃日志").performScrollTo().performClick()
        rule.onNodeWithText("boom").performClick()
        rule.onNodeWithText("日志详情").assertIsDisplayed()
    }

    @Test
    fun settingsTakeEffect() {
        rule.onNodeWithText("设置").performClick()

        // Records the current theme so that the assertion holds whatever the stored default is.
        val dark = vm.isDarkTheme
        rule.onNodeWithText("深色模式").performClick()
        rule.runOnIdle { assertEquals(!dark, vm.isDarkTheme) }

        rule.onNodeWithText("歌词高亮颜色").performClick()
        // Picks the clickable 蓝色 option and excludes any node whose text contains 颜色, such as the
        // row label itself.
        rule.onNode(hasText("蓝色") and hasClickAction() and !hasText("颜色", substring = true)).performClick()
        // `0xFF3B82F6` is a `Long` literal. `toInt()` keeps its low 32 bits, giving the negative
        // `Int` form that `lyricCurrentColor` is compared in.
        rule.runOnIdle { assertEquals(0xFF3B82F6.toInt(), vm.lyricCurrentColor) }

        // Without activation, choosing a lossless quality must leave `selectedQuality` unchanged
        // and open the upgrade dialog instead.
        val before = vm.selectedQuality
        assertFalse(vm.upgradeActivated)
        rule.onNodeWithText("音质").performClick()
        rule.onNodeWithText("无损", substring = true).performClick()
        rule.runOnIdle {
            assertEquals(before, vm.selectedQuality)
            assertTrue(vm.showUpgradeDialog)
        }
        rule.onNodeWithText("升级激活").assertIsDisplayed()
    }
}
