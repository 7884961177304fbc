package com.renvotia.app.viewmodel

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.renvotia.app.data.LocalStorage
import com.renvotia.app.data.api.MusicApiService
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

object VmTestEnv {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    private var port = 0

    fun freshStorage() {
        LocalStorage.init(app)
    }

    fun startStub(): String {
        freshStorage()
        // the same port each time, so requests still in flight from earlier tests' view models reach a live stand-in
        port = runCatching { StubServer.start(port) }.getOrElse { StubServer.start(0) }
        val base = "http://127.0.0.1:$port"
        LocalStorage.saveServerBaseUrl(base)
        listOf("qq", "qqsearch", "netease", "kugou", "kugoulyric", "kuwo", "kuwoapi").forEach { LocalStorage.savePlatformHost(it, base) }
        MusicApiService.markServerHealthy(base)
        listOf("QQ音乐" to "002StubQq01", "网易云" to "1900001").forEach { MusicApiService.invalidatePlayUrlCache(it.first, it.second) }
        return base
    }

    fun waitUntil(timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "条件未在 ${timeoutMs}ms 内成立" }
            Thread.sleep(20)
        }
    }
}
