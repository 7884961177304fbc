/*
 * Drives MainActivity under Robolectric with the Compose test rule. Each test first dismisses the
 * disclaimer if it is showing, then clicks bottom-bar tabs or changes view-model fields on the UI
 * thread, and checks what the screen shows. The last test also advances the main looper's clock so
 * that delayed UI checks get to run, and then expects CriticalUiProtector to report nothing.
 */
package com.renvotia.app

import android.os.Looper
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.renvotia.app.security.CriticalUiProtector
import java.time.Duration
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")  // a phone-sized screen: on the default small one the popup button lies under the bottom bar
class MainActivityTest {
    /**
     * The rule launches MainActivity before each test and exposes it as rule.activity, whose
     * viewModel the tests change directly.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Matching on isSelectable as well as the label keeps the finder on the tab item, so
     * assertIsSelected checks the tab's own selection state.
     */
    private fun tab(label: String) = rule.onNode(isSelectable() and hasText(label))

    // LocalStorage keeps its preferences object across tests in this JVM, so only the first test sees the disclaimer
    private fun acceptDisclaimer() {
        // performClick on a node that does not exist would fail the test, so the match list is
        // checked first and the method returns quietly when there is no disclaimer.
        if (rule.onAllNodesWithText("我已阅读并同意").fetchSemanticsNodes().isEmpty()) return
        rule.onNodeWithText("我已阅读并同意").performClick()
        // Waiting for idle lets the dialog close and recomposition settle before the caller looks
        // for tabs.
        rule.waitForIdle()
    }

    @Test
    fun startsOnDiscoverWithBottomBarAndSwitchesTabs() {
        acceptDisclaimer()
        tab("发现").assertIsSelected()
        // Waits up to 30 seconds until no loading text remains, so the tab clicks below do not
        // race the first screen's load.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("加载中…").fetchSemanticsNodes().isEmpty() }
        tab("播客").performClick()
        tab("播客").assertIsSelected()
        // The podcast tab has no content in this setup, so its empty-state text is expected.
        rule.onNodeWithText("暂无播客内容").assertExists()
        tab("歌单").performClick()
        tab("歌单").assertIsSelected()
        tab("我的").performClick()
        tab("我的").assertIsSelected()
        tab("发现").performClick()
        tab("发现").assertIsSelected()
    }

    @Test
    fun headphonePopupTapOpensAudioEffectScreen() {
        acceptDisclaimer()
        // Changing the flag on the UI thread lets Compose recompose and show the headphone popup,
        // whose button the next line clicks.
        rule.runOnUiThread { rule.activity.viewModel.isHeadphoneConnected = true }
        rule.onNodeWithText("进入音效中心  ›").performClick()
        rule.onNodeWithText("音效总开关").assertExists()
    }

    @Test
    fun mineScrolledPastCommunityRowDoesNotTripWatchdog() {
        acceptDisclaimer()
        // Twenty playlists give the Mine screen enough rows to scroll past the community row.
        rule.runOnUiThread { repeat(20) { rule.activity.viewModel.createPlaylist("歌单$it") } }
        tab("我的").performClick()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("暂无数据"))
        tab("歌单").performClick()
        rule.waitForIdle()
        // idleFor advances the main looper's clock and runs tasks that fall due in that span.
        // These 3 s, and the 7 s after returning to the tab, give any timed integrity check the
        // chance to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        tab("我的").performClick()
        rule.waitForIdle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        // The row is scrolled away and so absent from the tree, yet checkIntegrity must still
        // return null: being scrolled off screen must not count as the critical UI going missing.
        rule.onNodeWithText("官方社区").assertDoesNotExist()
        assertNull(CriticalUiProtector.checkIntegrity())
    }
}
