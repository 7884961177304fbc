/*
 * Wraps one private SharedPreferences file behind a process-wide object. Writes go through p(),
 * which throws IllegalStateException while prefs is null. Reads check prefs directly and return
 * their defaults before init. Typed helpers on top of these cover the device id, server and
 * platform hosts, the signing-key setting and named flags.
 */
package com.renvotia.app.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * 本地持久化：设备 ID、音质、激活与赞助状态、设置与曲库（列表以 JSON 文本保存）。
 * 服务端地址与各音乐平台的主机也是这里的设置。
 */
object LocalStorage {
    private const val PREFS = "renvotia_prefs"

    /** 各音乐平台公开接口的默认主机 */
    val DEFAULT_PLATFORM_HOSTS = mapOf(
        "qq" to "https://u.y.qq.com",
        "qqsearch" to "https://c.y.qq.com",
        "qqimg" to "https://y.gtimg.cn",
        "netease" to "https://music.163.com",
        "kugou" to "https://mobilecdn.kugou.com",
        "kugoulyric" to "https://krcs.kugou.com",
        "kuwo" to "https://search.kuwo.cn",
        "kuwoapi" to "https://m.kuwo.cn"
    )

    /**
     * Null until init runs. Because init always uses the application context and the same file
     * name, calling it again simply reopens the same preferences.
     */
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    private fun p(): SharedPreferences =
        prefs ?: error("LocalStorage.init(context) 尚未调用")

    fun getString(key: String, def: String = ""): String = prefs?.getString(key, def) ?: def
    fun putString(key: String, value: String) = p().edit().putString(key, value).apply()
    /**
     * Unlike putString, which uses apply, this writes synchronously and returns whether the write
     * succeeded; CrashLogStore depends on that.
     */
    fun commitString(key: String, value: String) = p().edit().putString(key, value).commit()
    fun getBoolean(key: String, def: Boolean = false): Boolean = prefs?.getBoolean(key, def) ?: def
    fun putBoolean(key: String, value: Boolean) = p().edit().putBoolean(key, value).apply()
    fun getInt(key: String, def: Int = 0): Int = prefs?.getInt(key, def) ?: def
    fun putInt(key: String, value: Int) = p().edit().putInt(key, value).apply()
    fun getLong(key: String, def: Long = 0L): Long = prefs?.getLong(key, def) ?: def
    fun putLong(key: String, value: Long) = p().edit().putLong(key, value).apply()

    /**
     * A blank stored value counts as missing. A new id is a random UUID with its hyphens removed,
     * giving 32 hex characters.
     */
    fun loadOrCreateDeviceId(): String {
        val existing = getString("device_id")
        if (existing.isNotBlank()) return existing
        val id = UUID.randomUUID().toString().replace("-", "")
        putString("device_id", id)
        return id
    }

    // ===== 服务端与平台地址（运行与测试时指向本机的替身） =====
    fun serverBaseUrl(): String = getString("server_base_url").trim().trimEnd('/')
    /**
     * Trims on save. The reader trims again and strips trailing slashes, so a saved "  base/ "
     * reads back as "base".
     */
    fun saveServerBaseUrl(url: String) = putString("server_base_url", url.trim())
    /**
     * An override is stored under "host_<name>". A blank override falls back to the default map,
     * and a name with neither gives an empty string. Trailing slashes are stripped in both cases.
     */
    fun platformHost(name: String): String =
        getString("host_$name").ifBlank { DEFAULT_PLATFORM_HOSTS[name].orEmpty() }.trimEnd('/')
    fun savePlatformHost(name: String, url: String) = putString("host_$name", url.trim())
    /** 服务端请求签名所用的密钥（设置项，代码中不含密钥） */
    fun serverSignKey(): String = getString("server_sign_key")

    // ===== 调用方点名的设置 =====
    fun saveQuality(name: String) = putString("quality", name)
    fun loadQuality(): String = getString("quality")
    /**
     * Boolean flags read as false, and strings as empty, until they are first saved.
     */
    fun saveUpgradeActivated(value: Boolean) = putBoolean("upgrade_activated", value)
    fun loadUpgradeActivated(): Boolean = getBoolean("upgrade_activated")
    fun saveUpgradeCode(code: String) = putString("upgrade_code", code)
    fun saveUpgradeQq(qq: String) = putString("upgrade_qq", qq)
    fun loadUpgradeQq(): String = getString("upgrade_qq")
    fun saveSponsorVerified(value: Boolean) = putBoolean("sponsor_verified", value)
    fun loadSponsorVerified(): Boolean = getBoolean("sponsor_verified")
    fun saveMiniPlayerSwipeHintShown(value: Boolean) = putBoolean("mini_swipe_hint_shown", value)
    fun loadMiniPlayerSwipeHintShown(): Boolean = getBoolean("mini_swipe_hint_shown")
}
