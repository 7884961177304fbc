package com.renvotia.app

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.renvotia.app.viewmodel.VmTestEnv
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServer

/**
 * The README's start command: starts the stand-in server on a free port of this machine, points the app's server
 * and platform settings at it, lets Robolectric launch MainActivity and prints the texts the first screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val base = VmTestEnv.startStub()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("我已阅读并同意").performClick()
            // Idling the main looper on each poll lets posted work run, so the loading text can
            // clear.
            rule.waitUntil(30_000) {
                shadowOf(Looper.getMainLooper()).idle()
                rule.onAllNodes(hasText("加载中…")).fetchSemanticsNodes().isEmpty()
            }
            // Reads every text node from the unmerged tree, so nested texts are listed one by one.
            val texts = rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
            println("===== 首屏 (服务器替身: $base) =====")
            texts.forEach { println(it) }
        }
        // The server is stopped only after the activity has closed.
        StubServer.stop()
    }
}
