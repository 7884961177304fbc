/*
 * Checks which path `performOnlineSearch` takes and how search history is kept. A blank query does
 * nothing. In server mode the stub returns matches. A missing plugin with one selected source
 * gives an error, while the same plugin with `ALL_SOURCES` gives empty results and no error.
 * History is capped at 20 entries, newest first, without duplicates, and clearing it persists.
 */
package com.renvotia.app.viewmodel

import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @After fun tearDown() = StubServer.stop()

    @Test
    fun pathChoice() {
        VmTestEnv.startStub()
        val vm = MusicViewModel(VmTestEnv.app)
        // A whitespace-only query returns at once, without starting a search or recording history.
        vm.performOnlineSearch("   ")
        assertFalse(vm.isSearching)
        assertTrue(vm.searchHistory.isEmpty())

        vm.performOnlineSearch("晨光")
        VmTestEnv.waitUntil { !vm.isSearching }
        assertEquals(listOf("晨光小调"), vm.onlineResults.map { it.title })
        assertNull(vm.searchError)

        // Selecting a plugin id that is not installed still switches `apiMode` to lx_plugin.
        vm.updateLxSelection("missing-plugin", "kw")
        assertEquals("lx_plugin", vm.apiMode)
        vm.performOnlineSearch("晨光")
        VmTestEnv.waitUntil { !vm.isSearching }
        assertNotNull(vm.searchError)

        vm.updateLxSelection("missing-plugin", MusicViewModel.ALL_SOURCES)
        vm.performOnlineSearch("晨光")
        VmTestEnv.waitUntil { !vm.isSearching }
        assertNull(vm.searchError)
        assertTrue(vm.onlineResults.isEmpty())
    }

    @Test
    fun historyIsCappedDedupedAndCleared() {
        VmTestEnv.startStub()
        val vm = MusicViewModel(VmTestEnv.app)
        (1..25).forEach { vm.performOnlineSearch("q$it") }
        vm.performOnlineSearch("q10")
        assertEquals(20, vm.searchHistory.size)
        assertEquals(listOf("q10", "q25", "q24"), vm.searchHistory.take(3))
        assertEquals(1, vm.searchHistory.count { it == "q10" })
        vm.clearSearchHistory()
        // A new view model also sees the empty history, so clearing was persisted.
        assertTrue(MusicViewModel(VmTestEnv.app).searchHistory.isEmpty())
    }
}
