/*
 * Keeps crash reports as a JSON array string in LocalStorage. install chains a default
 * uncaught-exception handler that records the throwable first and then passes it to whichever
 * handler was set before. record prepends and trims, load decodes, and clear resets the list to an
 * empty array.
 */
package com.renvotia.app.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** 一条崩溃日志：时间与堆栈文本 */
data class CrashLogEntry(val time: Long, val content: String)

/** 未捕获异常记录到 LocalStorage（最新在前，最多 20 条） */
object CrashLogStore {
    private const val KEY = "crash_logs"
    private const val MAX = 20
    /**
     * Stops a second install from wrapping the handler again, which would record each crash twice.
     */
    private var installed = false

    fun install(context: Context) {
        LocalStorage.init(context)
        if (installed) return
        installed = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            try { record(e, thread.name) } catch (_: Throwable) {}
            previous?.uncaughtException(thread, e)
        }
    }

    fun record(e: Throwable, threadName: String = Thread.currentThread().name) {
        val entry = CrashLogEntry(System.currentTimeMillis(), "线程: $threadName\n${e.stackTraceToString()}")
        // With 20 entries already stored, the new entry goes first and the oldest one drops off.
        save((listOf(entry) + load()).take(MAX))
    }

    fun load(): List<CrashLogEntry> = try {
        // A blank stored value reads as an empty array. Any parse error, including corrupt text,
        // gives an empty list instead of throwing.
        val arr = JSONArray(LocalStorage.getString(KEY).ifBlank { "[]" })
        (0 until arr.length()).map { arr.getJSONObject(it).let { o -> CrashLogEntry(o.optLong("time"), o.optString("content")) } }
    } catch (_: Exception) { emptyList() }

    fun clear() = LocalStorage.putString(KEY, "[]")

    private fun save(list: List<CrashLogEntry>) {
        val arr = JSONArray()
        list.forEach { arr.put(JSONObject().put("time", it.time).put("content", it.content)) }
        LocalStorage.commitString(KEY, arr.toString()) // 同步写入：随后进程即被结束
    }
}
