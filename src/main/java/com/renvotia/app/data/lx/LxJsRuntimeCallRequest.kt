/*
 * Calls a request handler registered in the embedded JS runtime with a JSON payload and returns
 * the handler's result object. It takes the stored handler id, or falls back to the first key of
 * globalThis.__lxHandlers, and passes it to __lxNativeCallRequest. A result marked done is
 * returned at once. Otherwise it polls __nativePromiseStore every 50 ms, under a key built from a
 * nanoTime request id, until a result appears or the timeout passes. Failures come back as an
 * object with an "error" string, not as exceptions.
 */
package com.renvotia.app.data.lx

import kotlinx.coroutines.delay
import org.json.JSONObject

suspend fun LxJsRuntime.runCallRequest(payload: JSONObject): JSONObject {
    var handlerId = currentRequestHandlerId
    // If handler is null, try to recover it from the JS side
    if (handlerId.isNullOrBlank()) {
        log("callRequest: handler is null, recovering from JS...")
        try {
            val recovered = quickJsBridge.evaluateForResult(
                """Object.keys(globalThis.__lxHandlers || {}).join(',')""",
                "lx_keys.js"
            ) ?: ""
            if (recovered.isNotBlank()) {
                handlerId = recovered.split(",").firstOrNull()
                if (!handlerId.isNullOrBlank()) {
                    log("callRequest: recovered handler from JS: $handlerId")
                    currentRequestHandlerId = handlerId
                }
            }
        } catch (_: Exception) {}
    }
    if (handlerId.isNullOrBlank()) {
        log("callRequest FAILED: no handler registered")
        return JSONObject().put("error", "request handler not registered")
    }

    val requestId = "native_${System.nanoTime()}"
    // Backslashes must be escaped before quotes so the JSON survives inside the single-quoted
    // literal given to JSON.parse. In the reverse order, each \' added for a quote would become
    // \\', which ends the string early.
    val payloadJsonStr = payload.toString().replace("\\", "\\\\").replace("'", "\\'")
    log("callRequest: handler=$handlerId, payload=$payload")

    val callScript = """
            (function() {
                var ret = __lxNativeCallRequest('$handlerId', '$requestId', JSON.parse('$payloadJsonStr'));
                return JSON.stringify(ret || {});
            })()
        """.trimIndent()

    var callResultStr: String? = null
    try {
        callResultStr = quickJsBridge.evaluateForResult(callScript, "lx_call.js")
    } catch (e: Exception) {
        log("callRequest evaluate error: ${e.message}")
        return JSONObject().put("error", e.message ?: "callRequest evaluate error")
    }

    val resultObj = try {
        if (callResultStr != null) JSONObject(callResultStr) else JSONObject()
    } catch (_: Exception) { JSONObject() }

    // A null or unparsable result becomes an empty object, which counts as not done, so the call
    // falls through to polling.
    val done = resultObj.optBoolean("done", false)
    if (done) {
        val value = resultObj.optJSONObject("value") ?: JSONObject().also { obj ->
            // fallback: if value is a plain string, wrap it
            val strVal = resultObj.optString("value", "")
            if (strVal.isNotBlank()) obj.put("url", strVal)
        }
        log("callRequest: sync result keys=${value.keys().asSequence().toList()}")
        return value
    }

    val pollScript = """
            (function() {
                var v = globalThis.__nativePromiseStore['__nativePromiseResult_${requestId}'];
                if (v) {
                    delete globalThis.__nativePromiseStore['__nativePromiseResult_${requestId}'];
                    return JSON.stringify({ ready: true, value: v.value || {} });
                }
                return JSON.stringify({ ready: false });
            })()
        """.trimIndent()

    // The wait never drops below 5000 ms; for example, a callTimeoutMs of 2000 becomes 5000.
    val maxWaitMs = options.callTimeoutMs.coerceAtLeast(5000L)
    val start = System.currentTimeMillis()
    while (System.currentTimeMillis() - start < maxWaitMs) {
        var pollResultStr: String? = null
        try {
            pollResultStr = quickJsBridge.evaluateForResult(pollScript, "lx_poll.js")
        } catch (_: Exception) {}
        val pollObj = try {
            if (pollResultStr != null) JSONObject(pollResultStr) else JSONObject()
        } catch (_: Exception) { JSONObject() }
        if (pollObj.optBoolean("ready", false)) {
            val value = pollObj.optJSONObject("value") ?: JSONObject().also { obj ->
                val strVal = pollObj.optString("value", "")
                if (strVal.isNotBlank()) obj.put("url", strVal)
            }
            log("callRequest: async result keys=${value.keys().asSequence().toList()}")
            return value
        }
        // Suspends rather than blocks, so the coroutine yields between polls.
        delay(50)
    }
    log("callRequest: TIMEOUT after ${maxWaitMs}ms")
    return JSONObject().put("error", "callRequest timeout after ${maxWaitMs}ms")
}
