/*
 * Checks three things. Settings persist across view model instances. An uncaught exception on
 * another thread is recorded as a crash log. Audio effect settings reach both the software
 * processor and the platform effects, and also persist. Each test starts from `freshStorage`, and
 * persistence is checked by building a second `MusicViewModel` over the same storage.
 */
package com.renvotia.app.viewmodel

import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import com.renvotia.app.audio.NativeAudioEffects
import com.renvotia.app.data.CrashLogStore
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StateTest {
    @Test
    fun settingsSurviveRestart() {
        VmTestEnv.freshStorage()
        val vm = MusicViewModel(VmTestEnv.app)
        vm.changePlayerStyle(MusicViewModel.PlayerStyle.MINIMAL)
        vm.toggleDarkMode()
        vm.changeVisualizerSensitivity(80)
        vm.updateLxSelection("p1", MusicViewModel.ALL_SOURCES)
        val again = MusicViewModel(VmTestEnv.app)
        assertEquals(MusicViewModel.PlayerStyle.MINIMAL, again.playerStyle)
        assertTrue(again.isDarkTheme)
        assertEquals(80, again.visualizerSensitivity)
        // A stored selection with `ALL_SOURCES` restores `apiMode` as lx_plugin.
        assertEquals("lx_plugin", again.apiMode)
    }

    @Test
    fun uncaughtCrashIsRecordedAndListed() {
        VmTestEnv.freshStorage()
        val vm = MusicViewModel(VmTestEnv.app)
        // The exception escapes a plain thread and is recorded through the crash logging this view
        // model relies on. `join` makes sure that has happened before `refreshCrashLogs` reads the
        // store.
        Thread { throw IllegalStateException("测试崩溃") }.apply { start(); join() }
        vm.refreshCrashLogs()
        assertTrue(vm.crashLogs.first().content.contains("测试崩溃"))
        vm.clearCrashLogs()
        // Clearing empties both the persisted store and the view model's list.
        assertTrue(CrashLogStore.load().isEmpty() && vm.crashLogs.isEmpty())
    }

    @Test
    fun effectSettingsReachBothPathsAndPersist() {
        VmTestEnv.freshStorage()
        val vm = MusicViewModel(VmTestEnv.app)
        // The native effects are initialised before the update so that the update can reach them.
        vm.nativeAudioEffects.init(4242)
        // All ten EQ bands are set to 6 dB. Bass boost, virtualizer, reverb and loudness take 40,
        // 30, 20 and 10.
        val s = AudioEffectSettings(eqGains = List(10) { 6f }, bassBoost = 40f, virtualizer = 30f, reverb = 20f, loudness = 10f)
        vm.updateEffectSettings(s)
        val p = vm.softwareAudioProcessor
        assertEquals(6f, p.eqBands[0])
        // The software processor holds the same values as integers.
        assertEquals(listOf(40, 30, 20, 10), listOf(p.bassBoost, p.virtualizer, p.reverbWet, p.loudnessGain))
        // Reads private fields by reflection, so renaming `equalizer` or `bassBoost` in
        // `NativeAudioEffects` breaks this test.
        fun <T> field(name: String) = NativeAudioEffects::class.java.getDeclaredField(name).apply { isAccessible = true }.get(vm.nativeAudioEffects) as T
        val eq = field<Equalizer>("equalizer")
        // `Equalizer` band levels are in millibels, so 6 dB is read back as 600.
        assertEquals(600, eq.getBandLevel(0).toInt())
        // A bass boost of 40 is read back from the platform effect as a strength of 400.
        assertEquals(400, field<BassBoost>("bassBoost").roundedStrength.toInt())
        assertEquals(s, MusicViewModel(VmTestEnv.app).effectSettings)

        // With effects disabled, both the software band and the platform band read 0.
        vm.updateEffectSettings(s.copy(enabled = false))
        assertEquals(0f, p.eqBands[0])
        assertEquals(0, eq.getBandLevel(0).toInt())
    }
}
