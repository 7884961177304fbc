/*
 * Sends every engine call through one synchronized run method, which resets the per-run slots,
 * executes the module and turns JS failures into IllegalStateException. Results and failures come
 * back through the __host result and fail builtins into fields, and host calls go through call
 * into dispatch. Registered functions are remembered so start can reinstall their shims.
 */
package com.renvotia.app.data.lx

import io.roastedroot.quickjs4j.core.Builtins
import io.roastedroot.quickjs4j.core.Engine
import io.roastedroot.quickjs4j.core.GuestException
import io.roastedroot.quickjs4j.core.Runner
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * QuickJsBridge on quickjs4j (QuickJS compiled to WebAssembly, pure Java).
 * Each run is an ES module, so script code goes through indirect eval to keep its globals; host functions reach
 * Kotlin through one `__host.call` dispatcher with a JS shim per registered name. A timed-out engine is rebuilt
 * (its JS state is lost).
 */
class RealQuickJsBridge(private val timeoutMs: Int = 30_000) : QuickJsBridge {
    /**
     * A failed first start is kept here instead of thrown; runner stays null, so the next run
     * tries start again.
     */
    var initError: Throwable? = null
        private set
    private val functions = LinkedHashMap<String, (JSONArray) -> Any?>()
    private val stderr = ByteArrayOutputStream()
    private var runner: Runner? = null
    /**
     * Both are written by the engine's __host builtins during a run and read right after it, and
     * run clears them first.
     */
    private var result: String? = null
    private var failure: String? = null

    init {
        try { start() } catch (t: Throwable) { initError = t }
    }

    private fun start() {
        val builtins = Builtins.builder("__host")
            .addStringToString("call") { dispatch(it) }
            .addStringToVoid("result") { result = it }
            .addStringToVoid("fail") { failure = it }
            .build()
        val engine = Engine.builder().addBuiltins(builtins)
            .withStdout(ByteArrayOutputStream()).withStderr(stderr).build()
        val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "quickjs").apply { isDaemon = true } }
        runner = Runner.builder().withEngine(engine).withTimeoutMs(timeoutMs).withExecutorService(executor).build()
        // Re-creates the shim for every registered function, so a rebuilt engine gets them back
        // even though its other globals are gone.
        functions.keys.forEach { installShim(it) }
    }

    /** Host side of every registered function; never lets an exception reach the engine. */
    private fun dispatch(json: String): String = try {
        // Requests arrive as {n, a}, and the reply is {v: value} or {e: message}, which the shim
        // turns back into a thrown JS Error.
        val req = JSONObject(json)
        val fn = functions[req.getString("n")] ?: throw IllegalStateException("no host function ${req.getString("n")}")
        JSONObject().put("v", fn(req.getJSONArray("a")) ?: JSONObject.NULL).toString()
    } catch (t: Throwable) {
        JSONObject().put("e", t.message ?: t.toString()).toString()
    }

    private fun installShim(name: String) {
        val n = JSONObject.quote(name)
        evaluate("globalThis[$n] = function() { var r = JSON.parse(__host.call(JSON.stringify({ n: $n, " +
            "a: Array.prototype.slice.call(arguments) }))); if ('e' in r) throw new Error(r.e); return r.v; };", "shim.js")
    }

    @Synchronized
    private fun run(js: String): String? {
        if (runner == null) start()
        result = null
        failure = null
        stderr.reset()
        try {
            runner!!.compileAndExec(js)
        } catch (e: Exception) {
            // Guest errors and rejected input leave the engine running. Any other exception, such
            // as a timeout, closes it so the next run starts fresh.
            if (e !is GuestException && e !is IllegalArgumentException) { runner?.close(); runner = null }
            // The message prefers the script's own failure text, then the last "Err` value:" match
            // in the exception message plus stderr, then the exception itself.
            throw IllegalStateException(failure ?: Regex("Err` value: (.+)").findAll((e.message ?: "") + stderr)
                .lastOrNull()?.groupValues?.get(1) ?: e.toString())
        }
        // A failure reported by a guarded catch still throws, even though the module finished
        // normally.
        failure?.let { throw IllegalStateException(it) }
        return result
    }

    /**
     * Wraps code so that a thrown JS value is reported through __host.fail, with its stack when
     * one is present.
     */
    private fun guarded(body: String) =
        "try { $body } catch (e) { __host.fail(String(e) + (e && e.stack ? '\\n' + e.stack : '')); }"

    override fun evaluate(code: String, fileName: String) {
        // The code is embedded as a JSON-quoted string and run by indirect eval, so it runs in
        // global scope rather than the module's.
        run(guarded("(0, eval)(${JSONObject.quote(code)});"))
    }

    override fun evaluateModule(code: String, fileName: String) {
        run(code)
    }

    override fun evaluateForResult(code: String, fileName: String): String? {
        // null and undefined become JSON null, and any other value is converted to a string.
        val out = run(guarded("var __r = (0, eval)(${JSONObject.quote(code)}); " +
            "__host.result(JSON.stringify({ v: __r == null ? null : String(__r) }));")) ?: return null
        val o = JSONObject(out)
        return if (o.isNull("v")) null else o.getString("v")
    }

    override fun executePendingJobs() {
        run("void 0;")
    }

    override fun callSingle(function: String, args: JSONArray): JSONObject {
        // args is inlined as its JSON text into apply, and undefined becomes null.
        val out = run(guarded("var __r = globalThis[${JSONObject.quote(function)}].apply(null, $args); " +
            "__host.result(JSON.stringify({ v: __r === undefined ? null : __r }));"))
        val v = out?.let { JSONObject(it).opt("v") }
        // Only a JSON object is returned directly; arrays, primitives and null are wrapped as
        // {value: …}.
        return v as? JSONObject ?: JSONObject().put("value", v ?: JSONObject.NULL)
    }

    @Synchronized
    override fun registerFunction(name: String, fn: (JSONArray) -> Any?) {
        functions[name] = fn
        // Without a running engine, the shim is installed later by start.
        if (runner != null) installShim(name)
    }

    @Synchronized
    override fun close() {
        // Only the engine is dropped and registered functions stay, so any later call starts a new
        // engine.
        runner?.close()
        runner = null
    }
}
