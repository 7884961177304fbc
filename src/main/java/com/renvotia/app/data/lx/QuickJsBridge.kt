package com.renvotia.app.data.lx

import org.json.JSONArray
import org.json.JSONObject

/** JS engine operations the LX runtime needs; calls throw on a JS error. */
interface QuickJsBridge : AutoCloseable {
    /** Runs script code; top-level `var`/`function` stay global. */
    fun evaluate(code: String, fileName: String)

    /** Runs code as an ES module. */
    fun evaluateModule(code: String, fileName: String)

    /** Evaluates an expression and returns it as a string (null for null/undefined). */
    fun evaluateForResult(code: String, fileName: String): String?

    fun executePendingJobs()

    /** Calls global [function] with [args]; an object result is returned as is, anything else as `{value: …}`. */
    fun callSingle(function: String, args: JSONArray): JSONObject

    /** Makes global JS function [name]; it receives its arguments as a JSONArray and returns JSON-able data. */
    fun registerFunction(name: String, fn: (JSONArray) -> Any?)

    override fun close()
}
