package com.renvotia.app.viewmodel

import android.net.Uri
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class PluginTest {
    @After fun tearDown() = StubServer.stop()

    /** Runs a suspend call off the main thread while the main looper keeps turning. */
    private fun <T> await(block: suspend () -> T): T {
        var result: Result<T>? = null
        CoroutineScope(Dispatchers.IO).launch { result = runCatching { block() } }
        VmTestEnv.waitUntil { result != null }
        return result!!.getOrThrow()
    }

    @Test
    fun importedPluginIsUsedBySearchThenDisabledRemovedAndKeptAcrossRestart() {
        val base = VmTestEnv.startStub()
        val file = File(VmTestEnv.app.cacheDir, "test-plugin.js")
        file.writeText("globalThis.__STUB_BASE__ = '$base';\n" + javaClass.getResource("/lx/test-plugin.js")!!.readText())
        val vm = MusicViewModel(VmTestEnv.app)
        vm.lxAllowHttp = true // the stand-in speaks plain http on this machine
        val entry = await { vm.importLxPlugin(Uri.fromFile(file)) }.getOrThrow()
        VmTestEnv.waitUntil { vm.lxPlugins.any { it.id == entry.id } }
        assertEquals(setOf("kw", "wy"), entry.sources.toSet())
        assertTrue(await { vm.importLxPluginFromUrl("http://127.0.0.1/plugin.js") }.isFailure)

        vm.updateLxSelection(entry.id, "kw")
        vm.performOnlineSearch("Mira")
        VmTestEnv.waitUntil { !vm.isSearching }
        assertEquals(listOf(entry.id), vm.onlineResults.map { it.lxPluginId })
        assertTrue(await { vm.testLxSearch("Mira") }.getOrThrow().isNotEmpty())
        assertTrue(vm.lxDebugLogs.isNotEmpty())

        vm.togglePluginEnabled(entry.id)
        assertFalse(vm.isPluginEnabled(entry.id))
        val restarted = MusicViewModel(VmTestEnv.app)
        VmTestEnv.waitUntil { restarted.lxPlugins.any { it.id == entry.id } }
        assertFalse(restarted.isPluginEnabled(entry.id))
        restarted.removeLxPluginById(entry.id)
        assertTrue(restarted.lxPlugins.isEmpty())
    }
}
