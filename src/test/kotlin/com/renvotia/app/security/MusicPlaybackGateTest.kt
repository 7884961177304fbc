/*
 * Steps Robolectric's system clock to check how CriticalUiProtector's integrity check and
 * MusicPlaybackGate's answer for fetching a play URL depend on each other. Three seconds after the
 * Mine route is entered the check is clear, and by six seconds it reports critical_ui_missing. The
 * gate then refuses without asking to kill the process. A new shown report clears both, and after
 * the route is left, ten seconds pass with no report.
 */
package com.renvotia.app.security

import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class MusicPlaybackGateTest {
    private fun fetch() = MusicPlaybackGate.evaluate(MusicPlaybackGate.Action.FETCH_PLAY_URL)

    @Test
    fun playbackAllowedUntilCriticalUiGoesMissing() {
        CriticalUiProtector.reportCriticalUiShown()
        assertTrue(fetch().allowed)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        CriticalUiProtector.onMineRouteEntered()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        assertNull(CriticalUiProtector.checkIntegrity())
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        assertEquals("critical_ui_missing", CriticalUiProtector.checkIntegrity())
        val refused = fetch()
        assertFalse(refused.allowed)
        // The refusal only blocks the action; it does not ask for the process to end.
        assertFalse(refused.shouldKillProcess)
        assertTrue(refused.reason!!.contains("critical_ui_missing"))

        CriticalUiProtector.reportCriticalUiShown()
        assertNull(CriticalUiProtector.checkIntegrity())
        assertTrue(fetch().allowed)
        CriticalUiProtector.onMineRouteLeft()
        // After the route is left, ten seconds with no new report must not count as the UI going
        // missing.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        assertNull(CriticalUiProtector.checkIntegrity())
    }
}
