/*
 * Runs the upgrade activation steps against `StubServer` and checks that each one is refused and
 * nothing unlocks. The `await` extension runs a step, waits until `isUpgradeActivationLoading` is
 * false and returns `upgradeActivationMsg`, or an empty string when it is null. After the
 * refusals, choosing a lossless quality is held as pending behind the upgrade dialog.
 */
package com.renvotia.app.viewmodel

import com.renvotia.app.security.MusicPlaybackGate
import com.renvotia.app.viewmodel.MusicViewModel.Quality
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    @After fun tearDown() = StubServer.stop()

    private fun MusicViewModel.await(step: MusicViewModel.() -> Unit): String {
        step()
        VmTestEnv.waitUntil { !isUpgradeActivationLoading }
        return upgradeActivationMsg.orEmpty()
    }

    @Test
    fun everyStepIsRefusedAndNothingUnlocks() {
        VmTestEnv.startStub()
        val vm = MusicViewModel(VmTestEnv.app)
        // Whitespace-only and empty inputs get a prompt message rather than a ❌ result.
        assertEquals("请输入QQ号", vm.await { checkGroupMembership(" ") })
        assertEquals("请输入激活码", vm.await { activateWithCode("") })
        assertTrue(vm.await { checkGroupMembership("10001") }.startsWith("❌"))
        assertTrue(vm.await { requestActivation("10001") }.startsWith("❌"))
        assertTrue(vm.await { activateWithCode("ANY-CODE") }.startsWith("❌"))
        assertFalse(vm.upgradeActivated)
        // `MusicPlaybackGate` also refuses upgrade quality after the failed steps.
        assertFalse(MusicPlaybackGate.evaluate(MusicPlaybackGate.Action.USE_UPGRADE_QUALITY).allowed)

        // `HIGHER` is accepted directly. `LOSSLESS` is only stored as pending, so the selection
        // stays `HIGHER` and the upgrade dialog opens.
        vm.selectQuality(Quality.HIGHER)
        vm.selectQuality(Quality.LOSSLESS)
        assertEquals(Quality.HIGHER, vm.selectedQuality)
        assertEquals(Quality.LOSSLESS, vm.pendingUpgradeQuality)
        assertTrue(vm.showUpgradeDialog)
    }
}
