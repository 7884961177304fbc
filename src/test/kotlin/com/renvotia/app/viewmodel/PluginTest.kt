/*
 * Imports an LX plugin script from a file and from an https URL. It checks that search goes
 * through the plugin and how disabling, stored selection, restart and removal behave. `await` runs
 * a suspend call on `Dispatchers.IO` and polls with `VmTestEnv.waitUntil`. The https test creates
 * a throwaway PKCS12 key with the JDK keytool and serves the script from a local `HttpsServer`. It
 * points the JVM trust store at the same file and clears those settings in `finally`.
 */
package com.renvotia.app.viewmodel

import android.net.Uri
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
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
        // Stays null until the block ends. `runCatching` captures a failure so that `getOrThrow`
        // rethrows it on the test thread.
        var result: Result<T>? = null
        CoroutineScope(Dispatchers.IO).launch { result = runCatching { block() } }
        VmTestEnv.waitUntil { result != null }
        return result!!.getOrThrow()
    }

    @Test
    fun importedPluginIsUsedBySearchThenDisabledRemovedAndKeptAcrossRestart() {
        val base = VmTestEnv.startStub()
        val file = File(VmTestEnv.app.cacheDir, "test-plugin.js")
        // The script is written to `cacheDir` with the stub base prepended, so the plugin calls
        // this run's server.
        file.writeText("globalThis.__STUB_BASE__ = '$base';\n" + javaClass.getResource("/lx/test-plugin.js")!!.readText())
        val vm = MusicViewModel(VmTestEnv.app)
        vm.lxAllowHttp = true // the stand-in speaks plain http on this machine
        // The outer `getOrThrow` rethrows anything the call threw. The inner one rethrows a failed
        // `Result` returned by `importLxPlugin`.
        val entry = await { vm.importLxPlugin(Uri.fromFile(file)) }.getOrThrow()
        // The plugin list is updated in the background, so the test waits for the new entry.
        VmTestEnv.waitUntil { vm.lxPlugins.any { it.id == entry.id } }
        assertEquals(setOf("kw", "wy"), entry.sources.toSet())
        // A URL import that does not yield a plugin returns a failed `Result` rather than
        // throwing.
        assertTrue(await { vm.importLxPluginFromUrl("http://127.0.0.1/plugin.js") }.isFailure)

        // Selecting this plugin's kw source routes search through it. Each result then carries
        // that plugin's id.
        vm.updateLxSelection(entry.id, "kw")
        vm.performOnlineSearch("Mira")
        VmTestEnv.waitUntil { !vm.isSearching }
        assertEquals(listOf(entry.id), vm.onlineResults.map { it.lxPluginId })
        // `testLxSearch` must return results and leave entries in `lxDebugLogs`.
        assertTrue(await { vm.testLxSearch("Mira") }.getOrThrow().isNotEmpty())
        assertTrue(vm.lxDebugLogs.isNotEmpty())

        vm.togglePluginEnabled(entry.id)
        assertFalse(vm.isPluginEnabled(entry.id))
        lateinit var restarted: MusicViewModel // after a restart the mode follows the stored selection
        // Each triple holds a stored selection (plugin id and source) and the `apiMode` expected
        // after a restart. A plugin with a source gives lx_plugin, an empty selection gives
        // server, and `ALL_SOURCES` with no id gives lx_plugin.
        for ((id, source, mode) in listOf(Triple(entry.id, "kw", "lx_plugin"), Triple("", "", "server"), Triple("", MusicViewModel.ALL_SOURCES, "lx_plugin"))) {
            vm.updateLxSelection(id, source)
            restarted = MusicViewModel(VmTestEnv.app)
            // Plugins reload in the background on a new view model.
            VmTestEnv.waitUntil { restarted.lxPlugins.any { it.id == entry.id } }
            assertEquals(mode, restarted.apiMode)
        }
        // The disabled state set before the loop survives the restarts.
        assertFalse(restarted.isPluginEnabled(entry.id))
        restarted.removeLxPluginById(entry.id)
        assertTrue(restarted.lxPlugins.isEmpty())
    }

    /** The plugin served over https with a certificate made for this run, which the run trusts. */
    @Test
    fun pluginImportedFromHttpsUrl() {
        val base = VmTestEnv.startStub()
        // Any keystore left from an earlier run is deleted first, so keytool writes a new one.
        val store = File(VmTestEnv.app.cacheDir, "stub.p12").apply { delete() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        // Makes an RSA key pair whose certificate names the loopback IP as its subject alternative
        // name and is valid for two days. `waitFor` blocks until keytool has written the file.
        ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-storetype", "PKCS12", "-keystore", store.path,
            "-storepass", "changeit", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2").start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "changeit".toCharArray()) } }
        val ssl = SSLContext.getInstance("TLS").apply {
            // The server presents the key from the generated store. Null trust managers and a null
            // random source select the defaults.
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, "changeit".toCharArray()) }.keyManagers, null, null)
        }
        // The JVM's default trust store is pointed at the same file before the view model is
        // built, so the client accepts the certificate made for this run.
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        val script = ("globalThis.__STUB_BASE__ = '$base';\n" + javaClass.getResource("/lx/test-plugin.js")!!.readText()).toByteArray()
        // Port 0 picks a free port, which is read back from `https.address.port`.
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            // Each request returns the whole script with its exact length as the content length.
            createContext("/test-plugin.js") { ex -> ex.sendResponseHeaders(200, script.size.toLong()); ex.responseBody.write(script); ex.close() }
            start()
        }
        try {
            val vm = MusicViewModel(VmTestEnv.app)
            vm.lxAllowHttp = true
            await { vm.importLxPluginFromUrl("https://127.0.0.1:${https.address.port}/test-plugin.js") }.getOrThrow()
            // Waits for the plugin named 测试音源, which the served script provides, to appear in the
            // list.
            VmTestEnv.waitUntil { vm.lxPlugins.any { it.name == "测试音源" } }
        } finally {
            // Stops the server and clears both properties, so later tests use the normal trust
            // store.
            https.stop(0)
            System.clearProperty("javax.net.ssl.trustStore")
            System.clearProperty("javax.net.ssl.trustStorePassword")
        }
    }
}
