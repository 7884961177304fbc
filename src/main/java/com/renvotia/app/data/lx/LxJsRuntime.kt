/*
 * Runs JavaScript plugin scripts in a QuickJS engine reached through quickJsBridge, giving them
 * native logging, event registration and blocking HTTP over OkHttp. loadPluginScript registers the
 * native callbacks, evaluates a prelude of globals and polyfills, and evaluates the plugin inside
 * a scoping wrapper, retrying in module mode if needed. If no request handler was reported, it
 * then runs an auto-init script that calls the plugin's exports. The callbacks set
 * currentRequestHandlerId and initedPayload, which hasHandler and the load fallbacks read.
 * callRequest must follow loading; it serializes calls on the IO dispatcher, and close cancels
 * in-flight HTTP before closing the bridge.
 */
package com.renvotia.app.data.lx

import android.util.Log
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Owns the bridge and the in-flight HTTP calls it starts: closing the runtime cancels those calls
 * and closes quickJsBridge, so neither should be used afterwards. logCallback receives every
 * message that log writes, including script output forwarded from JS.
 */
class LxJsRuntime(
    internal val quickJsBridge: QuickJsBridge,
    private val client: OkHttpClient,
    internal val options: LxRuntimeOptions,
    private val logCallback: ((String) -> Unit)? = null
) : AutoCloseable {
    /**
     * Keyed by the request id generated on the JS side. executeHttp adds an entry just before
     * executing and removes it in its finally block, so the map holds only calls that are
     * currently running; __lxNativeCancelRequest and close cancel from it.
     */
    private val pendingCalls = mutableMapOf<String, Call>()
    /**
     * Taken only by callRequest, so at most one request into the engine runs at a time;
     * loadPluginScript and close do not take it.
     */
    private val callMutex = Mutex()
    /**
     * Written by the __lxNativeOn callback when JS registers a request-type event; a later
     * registration overwrites an earlier one. loadPluginScript reads it to decide whether to retry
     * in module mode, whether to run auto-init and whether to rethrow a deferred error.
     */
    internal var currentRequestHandlerId: String? = null
    /**
     * Replaced by each 'inited' send from JS; when the data argument is missing or not an object
     * it becomes an empty JSONObject rather than staying null.
     */
    var initedPayload: JSONObject? = null
        private set

    /**
     * Writes to logcat and then to the optional callback. Exceptions from the callback are
     * swallowed so that a failing listener cannot abort plugin loading or a native callback that
     * JS is in the middle of calling.
     */
    internal fun log(msg: String) {
        Log.d(TAG, msg)
        try { logCallback?.invoke(msg) } catch (_: Exception) {}
    }

    /**
     * An empty id counts as no handler; __lxNativeOn stores an empty string when JS omits the id
     * argument, so that case reads as false here.
     */
    fun hasHandler(): Boolean = !currentRequestHandlerId.isNullOrBlank()

    /**
     * Loads one plugin into the engine in a fixed order: native callbacks, prelude, wrapped plugin
     * (with a module-mode retry), job draining, then auto-init. The callbacks must exist before
     * any script runs, because the prelude's last statement and its lx object call them. A prelude
     * failure is rethrown. A plugin failure is rethrown only when nothing was registered, and is
     * otherwise deferred to the final check.
     */
    fun loadPluginScript(jsCode: String) {
        registerNativeFunctions()
        log("loading plugin (${jsCode.length} chars)...")
        // Debug: log the first 200 chars of plugin code
        val pluginHead = jsCode.take(200).replace("\n", "\\n")
        // Newlines are escaped so the 200-character head stays on a single log line.
        log("plugin head: $pluginHead")

        // Check if the QuickJS engine started
        if (quickJsBridge is RealQuickJsBridge && quickJsBridge.initError != null) {
            // An engine that failed to start ends loading here without throwing, so the caller
            // sees no exception; currentRequestHandlerId stays null and hasHandler reports false.
            val err = quickJsBridge.initError
            log("FATAL: $err")
            log("QuickJS native library failed to load. Check ProGuard rules.")
            return
        }

        // Step 1: Load prelude
        try {
            // The prelude has to run before the plugin because the wrapper copies globalThis.lx,
            // require, console and the timer functions from it into its local scope.
            quickJsBridge.evaluate(buildPrelude(), "lx_prelude.js")
            log("prelude evaluate OK")
        } catch (e: Exception) {
            log("prelude evaluate FAILED: ${e.message}")
            // Rethrown because a plugin evaluated without the prelude would have no lx object to
            // register with.
            throw e
        }

        // Step 2: Load plugin with wrapper (try global eval first)
        val wrapped = buildPluginWrapper(jsCode)
        // Holds an evaluation failure that was tolerated because the plugin had already registered
        // a handler or sent 'inited'; it is rethrown at the end only if no request handler exists
        // by then.
        var evalError: Exception? = null
        try {
            // Errors thrown while the plugin body runs are caught by the wrapper's own try/catch
            // and only logged, so an exception reaching this catch comes from outside that try,
            // such as a parse error in the combined source.
            quickJsBridge.evaluate(wrapped, "lx_plugin.js")
            log("plugin evaluate OK")
        } catch (e: Exception) {
            log("plugin evaluate failed: ${e.message}")
            // Some plugins use ESM syntax (import/export) — try module mode
            if (currentRequestHandlerId == null && initedPayload == null) {
                try {
                    quickJsBridge.evaluateModule(jsCode, "lx_plugin.js")
                    log("plugin module evaluate OK")
                } catch (e2: Exception) {
                    log("plugin module evaluate also failed: ${e2.message}")
                    // Don't throw yet — check if plugin registered partially before the error
                    if (currentRequestHandlerId != null || initedPayload != null) {
                        log("plugin partially loaded after module eval: handler=${currentRequestHandlerId != null}, inited=${initedPayload != null}")
                        evalError = e2
                    } else {
                        // Rethrows the first, wrapper-mode error e rather than the module-mode
                        // error e2.
                        throw e
                    }
                }
            } else {
                // Plugin partially loaded before the error
                log("plugin partially loaded: handler=${currentRequestHandlerId != null}, inited=${initedPayload != null}, continuing...")
                // Example: a plugin that calls lx.send('inited', ...) and then throws leaves
                // initedPayload set, so the module retry is skipped and the error is only rethrown
                // if auto-init also fails to produce a handler.
                evalError = e
            }
        }

        // Pump pending microtasks so module-level async code can register handlers
        repeat(10) { quickJsBridge.executePendingJobs() }

        // Step 3: Auto-init — call module.exports if no handlers registered yet
        if (currentRequestHandlerId == null) {
            // Auto-init runs only when Kotlin has no request handler id; its own failure is only
            // logged, because the final check below decides whether loading failed.
            try {
                quickJsBridge.evaluate(buildAutoInit(), "lx_autoinit.js")
                log("auto-init evaluate OK")
            } catch (e: Exception) {
                log("auto-init evaluate failed: ${e.message}")
            }
            // Drains the engine's job queue again so promises started by the exported init
            // functions can settle; the count of 10 rounds is fixed and not tied to how many jobs
            // remain.
            repeat(10) { quickJsBridge.executePendingJobs() }
        }

        // The deferred evaluation error, if any, is included in the summary, cut to its first 80
        // characters.
        log("loadPlugin done: handlerId=$currentRequestHandlerId, inited=${initedPayload != null}${evalError?.let { ", evalWarning=${it.message?.take(80)}" } ?: ""}")
        // With no handler and no deferred error the method still returns normally, so callers must
        // check hasHandler to learn whether the plugin is usable.
        if (currentRequestHandlerId == null) {
            log("WARNING: handler NOT registered!")
            // If we have an evalError and no handler, re-throw it
            if (evalError != null) throw evalError
        }
    }

    /**
     * Suspends rather than blocks while another request holds the mutex. Inside the lock the work
     * moves to Dispatchers.IO, and the JSONObject built by runCallRequest is returned unchanged.
     */
    suspend fun callRequest(payload: JSONObject): JSONObject {
        // Calls into the JS engine are serialized and run off the caller's thread
        return callMutex.withLock {
            // Runs on IO because any HTTP request the plugin makes during the call goes through
            // executeHttp, which blocks in call.execute() on this same thread.
            withContext(Dispatchers.IO) { runCallRequest(payload) }
        }
    }

    /**
     * Each callback receives the JS call's arguments as a JSON array, read with optString and
     * optJSONObject, and its return value is handed back to JS. The five names must match the
     * globals that the prelude's lx, fetch and cerumusic objects call.
     */
    private fun registerNativeFunctions() {
        log("registering native functions...")
        // Backs console output and every diagnostic the prelude, wrapper and auto-init scripts
        // emit; the message gets a "[JS]" prefix.
        quickJsBridge.registerFunction("__lxNativeLog") { args ->
            val msg = args.optString(0, "")
            log("[JS] $msg")
            true
        }
        // The prelude's lx.on normalizes 'music.request' and 'musicSources.request' to 'request'
        // and sends a generated id. Example: lx.on('request', fn) stores fn under an id like
        // 'h_<time>_<random>' and calls this with ('request', that id), which becomes
        // currentRequestHandlerId. Per-action events such as 'music.url' instead register the
        // shared '__unified__' id once.
        quickJsBridge.registerFunction("__lxNativeOn") { args ->
            val event = args.optString(0, "")
            val handlerId = args.optString(1, "")
            log("lx.on: event='$event', handlerId='$handlerId'")
            when (event) {
                "musicSources.request", "request", "music.request" -> {
                    // Other events, such as 'inited' or 'updateAlert', still return true to JS but
                    // leave this field unchanged.
                    currentRequestHandlerId = handlerId
                    log("REQUEST HANDLER SET: $handlerId")
                }
                else -> {}
            }
            true
        }
        // Only the 'inited' event is kept; any other event is logged and dropped. The auto-init
        // compatibility bridge and cerumusic.NoticeCenter also report their source lists through
        // this callback.
        quickJsBridge.registerFunction("__lxNativeSend") { args ->
            val event = args.optString(0)
            val data = args.optJSONObject(1) ?: JSONObject()
            log("lx.send: event=$event, keys=${data.keys().asSequence().toList()}")
            if (event == EVENT_INITED) initedPayload = data
            true
        }
        // Runs the HTTP request synchronously and returns the result object directly to JS, either
        // statusCode, statusMessage, body and headers or a single error field; lx.request, fetch
        // and cerumusic.request then wrap it in already-settled promises.
        quickJsBridge.registerFunction("__lxNativeRequest") { args ->
            val reqId = args.optString(0)
            val url = args.optString(1)
            val opts = args.optJSONObject(2) ?: JSONObject()
            log("lx.request: url=$url, method=${opts.optString("method", "GET")}")
            val result = executeHttp(url, opts, reqId)
            log("lx.request result: code=${result.optInt("statusCode")}, err=${result.optString("error")}")
            result
        }
        // Removing and cancelling is a no-op for an unknown id or for a request whose entry
        // executeHttp has already removed.
        quickJsBridge.registerFunction("__lxNativeCancelRequest") { args ->
            val reqId = args.optString(0)
            pendingCalls.remove(reqId)?.cancel()
            true
        }
        log("native functions registered: __lxNativeLog, __lxNativeOn, __lxNativeSend, __lxNativeRequest, __lxNativeCancelRequest")
    }

    /**
     * Applies the scheme and host policy from options before any network access, builds an OkHttp
     * request from the JS options, blocks on execute and converts the response into a JSONObject.
     * Every exception, including a malformed URL rejected by URI or by Request.Builder.url,
     * becomes {"error": message}, so JS never sees a thrown Kotlin exception from here.
     */
    private fun executeHttp(url: String, opts: JSONObject, reqId: String): JSONObject {
        return try {
            val uri = URI(url)
            if (uri.scheme?.lowercase() == "http" && !options.allowHttp) return JSONObject().put("error", "http disabled")
            // An empty whitelist allows every host. Otherwise the host must equal an entry
            // exactly; a URI with no host is compared as an empty string.
            if (options.hostWhitelist.isNotEmpty() && (uri.host ?: "") !in options.hostWhitelist) return JSONObject().put("error", "host not allowed")
            // Upper-cased so that 'post' and 'POST' both select the body-carrying branch below.
            val method = opts.optString("method", "GET").uppercase()
            val headers = opts.optJSONObject("headers") ?: JSONObject()
            val body = opts.optString("body", "")
            val builder = Request.Builder().url(url)
            var hasUserAgent = false
            // Headers are taken in the key order of the JS object, which matters when two raw
            // names sanitize to the same name.
            headers.keys().forEach { rawName ->
                val name = sanitizeHeaderName(rawName)
                // Example: " X_Token " becomes "XToken"; a name with no letters, digits or hyphens
                // becomes empty and is skipped.
                if (name.isBlank()) return@forEach
                // The value is looked up under the raw key, because the sanitized name may differ
                // from the key in the object.
                val rawValue = headers.optString(rawName, "")
                var value = sanitizeHeaderValue(rawValue)
                // Matched case-insensitively, and hasUserAgent is set even when the value is
                // replaced, so the default below is never added twice.
                if (name.equals("User-Agent", ignoreCase = true)) {
                    hasUserAgent = true
                    // The check runs on the raw value, so a User-Agent containing a line break or
                    // any non-ASCII character is replaced as a whole by the fallback instead of
                    // being sent with underscores.
                    if (value.isBlank() || rawValue.any { it.code !in 0x20..0x7E && it != '\t' }) {
                        value = safeFallbackUserAgent
                    }
                }
                // header() replaces an earlier header of the same name, so the last duplicate
                // wins; names or values that OkHttp still rejects are logged and skipped rather
                // than failing the request.
                try {
                    builder.header(name, value)
                } catch (e: Exception) {
                    log("skip invalid header: $name (${e.message})")
                }
            }
            // Every request carries a User-Agent; when the plugin sets none, the fixed fallback is
            // used.
            if (!hasUserAgent) {
                builder.header("User-Agent", safeFallbackUserAgent)
            }
            // Only these four methods send the body, even an empty one, encoded with no content
            // type. Any other method string, such as HEAD or a misspelling, becomes a GET and the
            // body is dropped.
            when (method) {
                "PUT", "POST", "PATCH", "DELETE" -> builder.method(method, body.toRequestBody())
                else -> builder.get()
            }
            val call = client.newCall(builder.build())
            // Registered before execute so that __lxNativeCancelRequest or close can find and
            // cancel the call while it runs.
            pendingCalls[reqId] = call
            // Blocks the current thread until the response headers arrive or the call fails or is
            // cancelled; a cancelled call throws and takes the error path below.
            val resp = call.execute()
            val h = JSONObject()
            // header(name) returns only the last value for a name, so repeated response headers
            // such as several Set-Cookie lines collapse to one entry.
            resp.headers.names().forEach { h.put(it, resp.header(it).orEmpty()) }
            // The whole body is read into memory as a string; a missing body becomes an empty
            // string.
            JSONObject().put("statusCode", resp.code).put("statusMessage", resp.message).put("body", resp.body?.string().orEmpty()).put("headers", h)
        } catch (e: Exception) {
            Log.e(TAG, "HTTP request failed: $url", e)
            // An exception without a message is reported to JS as "request failed".
            JSONObject().put("error", e.message ?: "request failed")
        } finally {
            // Runs on every path, including the early policy returns, where no entry was added and
            // the removal does nothing.
            pendingCalls.remove(reqId)
        }
    }

    /**
     * isLetterOrDigit accepts non-ASCII letters too, so such a name survives here and is then
     * rejected by builder.header, logged and skipped.
     */
    private fun sanitizeHeaderName(raw: String): String {
        return raw.trim().filter { it.isLetterOrDigit() || it == '-' }
    }

    /**
     * Line breaks become spaces before trimming, so a trailing "\r\n" is trimmed away while an
     * inner one is kept as two spaces. Example: "a\r\nb" becomes "a  b" and "é" becomes "_".
     */
    private fun sanitizeHeaderValue(raw: String): String {
        // Keep visible ASCII and tab; replace control/non-ASCII chars, which OkHttp rejects in header values.
        return raw
            .replace("\r", " ")
            .replace("\n", " ")
            .trim()
            .map { ch -> if (ch.code in 0x20..0x7E || ch == '\t') ch else '_' }
            .joinToString("")
    }

    /**
     * Textual rewrite of the plugin source before wrapping. Each simple const or let declaration
     * of a listed name that is followed by '=' is replaced through varDeclarationReplacement, as
     * are object destructurings whose right side is lx, EVENT_NAMES or module, optionally prefixed
     * by globalThis. Matching is purely textual, so it also applies inside strings and comments.
     */
    private fun preprocessPlugin(code: String): String {
        var s = code
        // Convert const/let declarations of names the wrapper already declares into var,
        // avoiding redeclaration errors.
        val allNames = listOf(
            "EVENT_NAMES", "lx", "module", "exports", "require", "console", "window", "global",
            "setTimeout", "clearTimeout", "setInterval", "clearInterval"
        )
        // The name needs '=' right after it, so "const lxTools =" and a bare "let module;" are
        // left unchanged.
        allNames.forEach { name ->
            s = s.replace(Regex("\\b(const|let)(\\s+$name\\s*=)"), varDeclarationReplacement)
        }
        // Object destructuring from lx/EVENT_NAMES/module: const { a, b } = lx;  -> var { a, b } = lx;
        s = s.replace(Regex("""\b(const|let)(\s*\{[^}]*\}\s*=\s*(?:(?:globalThis\.)?(?:lx|EVENT_NAMES|module))\b)"""), varDeclarationReplacement)
        // Example: "const { on, send } = globalThis.lx" matches the destructuring pattern, while
        // "= lxUtils" does not, because of the \b after the source name; a pattern with nested
        // braces is not matched, since [^}]* stops at the first closing brace.
        return s
    }

    /**
     * Wraps the preprocessed plugin in an immediately invoked function whose local vars shadow the
     * globals. Each load gets a fresh module and exports, and lx, require, console and timers are
     * taken from the prelude, with no-op or run-at-once fallbacks. Runtime errors in the plugin
     * are caught and logged as PLUGIN_ERROR, never thrown to Kotlin. module.exports is published
     * to __lxModuleExports, which auto-init reads, only when it is a function or a non-empty
     * object.
     */
    private fun buildPluginWrapper(pluginCode: String): String {
        val processed = preprocessPlugin(pluginCode)
        // The plugin text is inserted as a Kotlin value, so '$' characters in it are not treated
        // as templates.
        return """
(function() {
var EVENT_NAMES = { request: 'request', inited: 'inited', updateAlert: 'updateAlert' };
var lx = globalThis.lx;
var module = { exports: {} };
var exports = module.exports;
var require = globalThis.require || function(n) { return {}; };
var console = globalThis.console || { log: function(){}, warn: function(){}, error: function(){}, info: function(){} };
var window = globalThis;
var global = globalThis;
var setTimeout = globalThis.setTimeout || function(fn) { if (typeof fn === 'function') fn(); return 0; };
var clearTimeout = globalThis.clearTimeout || function() {};
var setInterval = globalThis.setInterval || function() { return 0; };
var clearInterval = globalThis.clearInterval || function() {};
try {
${processed}
} catch(__pluginErr) {
  __lxNativeLog('PLUGIN_ERROR: ' + __pluginErr);
  if (__pluginErr && __pluginErr.stack) __lxNativeLog('PLUGIN_STACK: ' + __pluginErr.stack);
}
if (typeof module.exports === 'function' || (typeof module.exports === 'object' && Object.keys(module.exports).length > 0)) {
  globalThis.__lxModuleExports = module.exports;
}
})();
""".trimIndent()
    }

    /**
     * Installs the shared JS environment. It sets up handler tables, __lxHandlers by id and
     * __lxActionHandlers by action name, console forwarding to __lxNativeLog, and environment
     * stubs. Missing features are polyfilled; the polyfilled setTimeout runs its callback at once,
     * and setInterval never runs its callback. lx.request and fetch call __lxNativeRequest
     * synchronously and return already-settled promises. __lxNativeCallRequest returns {done:true,
     * value} for synchronous results and {done:false} for promises, whose outcome
     * __lxNativePollPromise hands out once; string results become {url}. ${'$'} produces a literal
     * dollar sign inside this raw string.
     */
    private fun buildPrelude(): String = """
globalThis.__lxHandlers = {};
globalThis.__lxActionHandlers = {};
globalThis.__nativePromiseStore = {};
globalThis.EVENT_NAMES = { request: 'request', inited: 'inited', updateAlert: 'updateAlert' };
globalThis.module = { exports: {} };
globalThis.exports = globalThis.module.exports;

globalThis.console = {
  log: function() { __lxNativeLog('LOG: ' + Array.prototype.slice.call(arguments).join(' ')); },
  warn: function() { __lxNativeLog('WARN: ' + Array.prototype.slice.call(arguments).join(' ')); },
  error: function() { __lxNativeLog('ERR: ' + Array.prototype.slice.call(arguments).join(' ')); },
  info: function() { __lxNativeLog('INFO: ' + Array.prototype.slice.call(arguments).join(' ')); },
  debug: function() { __lxNativeLog('DEBUG: ' + Array.prototype.slice.call(arguments).join(' ')); },
  trace: function() {}
};

globalThis.window = globalThis;
globalThis.global = globalThis;
globalThis.self = globalThis;
globalThis.process = { env: {}, version: 'v16.0.0', platform: 'android', versions: { node: '16.0.0' } };
globalThis.navigator = { userAgent: 'Mozilla/5.0 (Linux; Android) LxMusic/2.0.0' };
globalThis.location = { href: '', protocol: 'https:', host: '', hostname: '', pathname: '/', search: '', hash: '' };

// Timer polyfills - execute immediately since QuickJS has no event loop
var __timerIdCounter = 1;
if (!globalThis.setTimeout) globalThis.setTimeout = function(fn, delay) {
  var id = __timerIdCounter++;
  if (typeof fn === 'function') { try { fn(); } catch(e) { __lxNativeLog('setTimeout error: ' + e); } }
  return id;
};
if (!globalThis.clearTimeout) globalThis.clearTimeout = function() {};
if (!globalThis.setInterval) globalThis.setInterval = function(fn, delay) { return __timerIdCounter++; };
if (!globalThis.clearInterval) globalThis.clearInterval = function() {};

// URL polyfill
if (typeof globalThis.URL === 'undefined') {
  globalThis.URL = function(url, base) {
    if (base && typeof url === 'string' && !url.match(/^https?:\/\//)) {
      base = String(base).replace(/\/+${'$'}/, '');
      url = base + '/' + url.replace(/^\/+/, '');
    }
    this.href = String(url || '');
    var m = this.href.match(/^(https?:)\/\/([^/:]+)(:\d+)?([\/][^?#]*)?(\?[^#]*)?(#.*)?${'$'}/);
    if (m) {
      this.protocol = m[1] || '';
      this.hostname = m[2] || '';
      this.port = (m[3] || '').replace(':', '');
      this.host = this.hostname + (this.port ? ':' + this.port : '');
      this.pathname = m[4] || '/';
      this.search = m[5] || '';
      this.hash = m[6] || '';
    } else {
      this.protocol = ''; this.hostname = ''; this.port = '';
      this.host = ''; this.pathname = '/'; this.search = ''; this.hash = '';
    }
    this.origin = this.protocol + '//' + this.host;
    this.searchParams = {
      _params: {},
      get: function(k) { return this._params[k] || null; },
      set: function(k, v) { this._params[k] = String(v); },
      has: function(k) { return k in this._params; },
      toString: function() {
        var parts = [];
        for (var k in this._params) parts.push(encodeURIComponent(k) + '=' + encodeURIComponent(this._params[k]));
        return parts.join('&');
      }
    };
    if (this.search) {
      var sp = this.search.substring(1).split('&');
      for (var i = 0; i < sp.length; i++) {
        var kv = sp[i].split('=');
        this.searchParams._params[decodeURIComponent(kv[0])] = decodeURIComponent(kv.slice(1).join('='));
      }
    }
  };
  globalThis.URL.prototype.toString = function() { return this.href; };
  globalThis.URLSearchParams = function(init) {
    this._params = {};
    if (typeof init === 'string') {
      var pairs = init.replace(/^\?/, '').split('&');
      for (var i = 0; i < pairs.length; i++) {
        var kv = pairs[i].split('=');
        if (kv[0]) this._params[decodeURIComponent(kv[0])] = decodeURIComponent(kv.slice(1).join('='));
      }
    }
  };
  globalThis.URLSearchParams.prototype.get = function(k) { return this._params[k] || null; };
  globalThis.URLSearchParams.prototype.set = function(k, v) { this._params[k] = String(v); };
  globalThis.URLSearchParams.prototype.has = function(k) { return k in this._params; };
  globalThis.URLSearchParams.prototype.toString = function() {
    var parts = [];
    for (var k in this._params) parts.push(encodeURIComponent(k) + '=' + encodeURIComponent(this._params[k]));
    return parts.join('&');
  };
}

// AbortController polyfill
if (typeof globalThis.AbortController === 'undefined') {
  globalThis.AbortSignal = function() { this.aborted = false; this._listeners = []; };
  globalThis.AbortSignal.prototype.addEventListener = function(t, fn) { this._listeners.push(fn); };
  globalThis.AbortSignal.prototype.removeEventListener = function() {};
  globalThis.AbortController = function() { this.signal = new AbortSignal(); };
  globalThis.AbortController.prototype.abort = function() { this.signal.aborted = true; };
}

// Object.hasOwn polyfill
if (!Object.hasOwn) { Object.hasOwn = function(obj, prop) { return Object.prototype.hasOwnProperty.call(obj, prop); }; }
// structuredClone polyfill
if (typeof globalThis.structuredClone === 'undefined') {
  globalThis.structuredClone = function(obj) { return JSON.parse(JSON.stringify(obj)); };
}
// Promise.allSettled polyfill
if (!Promise.allSettled) {
  Promise.allSettled = function(promises) {
    return Promise.all(Array.from(promises).map(function(p) {
      return Promise.resolve(p).then(
        function(v) { return { status: 'fulfilled', value: v }; },
        function(e) { return { status: 'rejected', reason: e }; }
      );
    }));
  };
}
// Promise.any polyfill
if (!Promise.any) {
  Promise.any = function(promises) {
    return new Promise(function(resolve, reject) {
      var errors = [], remaining = 0;
      var arr = Array.from(promises);
      if (arr.length === 0) { reject(new Error('All promises were rejected')); return; }
      remaining = arr.length;
      arr.forEach(function(p, i) {
        Promise.resolve(p).then(resolve, function(e) {
          errors[i] = e;
          if (--remaining === 0) reject(new Error('All promises were rejected'));
        });
      });
    });
  };
}
// Array.prototype.at polyfill
if (!Array.prototype.at) {
  Array.prototype.at = function(n) { n = Math.trunc(n) || 0; if (n < 0) n += this.length; return this[n]; };
}
if (!String.prototype.at) {
  String.prototype.at = function(n) { n = Math.trunc(n) || 0; if (n < 0) n += this.length; return this[n]; };
}
// String.prototype.replaceAll polyfill
if (!String.prototype.replaceAll) {
  String.prototype.replaceAll = function(search, replacement) {
    return this.split(search).join(replacement);
  };
}
// Object.fromEntries polyfill
if (!Object.fromEntries) {
  Object.fromEntries = function(entries) {
    var obj = {};
    var arr = Array.from(entries);
    for (var i = 0; i < arr.length; i++) obj[arr[i][0]] = arr[i][1];
    return obj;
  };
}

// Base64 polyfills (atob/btoa)
var __b64chars = 'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=';
globalThis.btoa = function(input) {
  var str = String(input);
  var output = '';
  for (var block = 0, charCode, i = 0, map = __b64chars;
       str.charAt(i | 0) || (map = '=', i % 1);
       output += map.charAt(63 & block >> 8 - i % 1 * 8)) {
    charCode = str.charCodeAt(i += 3/4);
    block = block << 8 | charCode;
  }
  return output;
};
globalThis.atob = function(input) {
  var str = String(input).replace(/=+${'$'}/, '');
  var output = '';
  for (var bc = 0, bs, buffer, i = 0;
       buffer = str.charAt(i++);
       ~buffer && (bs = bc % 4 ? bs * 64 + buffer : buffer, bc++ % 4)
       ? output += String.fromCharCode(255 & bs >> (-2 * bc & 6)) : 0) {
    buffer = __b64chars.indexOf(buffer);
  }
  return output;
};

// TextEncoder/TextDecoder polyfills
// TextEncoder: proper UTF-8 encoding (supports CJK characters)
globalThis.TextEncoder = function() {};
globalThis.TextEncoder.prototype.encode = function(str) {
  var s = String(str), arr = [];
  for (var i = 0; i < s.length; i++) {
    var c = s.charCodeAt(i);
    if (c < 0x80) {
      arr.push(c);
    } else if (c < 0x800) {
      arr.push(0xC0 | (c >> 6), 0x80 | (c & 0x3F));
    } else if (c >= 0xD800 && c < 0xDC00 && i + 1 < s.length) {
      var next = s.charCodeAt(++i);
      var cp = ((c - 0xD800) << 10) + (next - 0xDC00) + 0x10000;
      arr.push(0xF0 | (cp >> 18), 0x80 | ((cp >> 12) & 0x3F), 0x80 | ((cp >> 6) & 0x3F), 0x80 | (cp & 0x3F));
    } else {
      arr.push(0xE0 | (c >> 12), 0x80 | ((c >> 6) & 0x3F), 0x80 | (c & 0x3F));
    }
  }
  return new Uint8Array(arr);
};
// TextDecoder: proper UTF-8 decoding
globalThis.TextDecoder = function(encoding) { this.encoding = encoding || 'utf-8'; };
globalThis.TextDecoder.prototype.decode = function(buf) {
  if (typeof buf === 'string') return buf;
  var arr = (buf instanceof Uint8Array || buf instanceof ArrayBuffer)
    ? Array.from(new Uint8Array(buf instanceof ArrayBuffer ? buf : buf.buffer, buf.byteOffset || 0, buf.byteLength || buf.length))
    : Array.isArray(buf) ? buf : null;
  if (!arr) return String(buf);
  var out = '', i = 0;
  while (i < arr.length) {
    var b = arr[i++];
    if (b < 0x80) { out += String.fromCharCode(b); }
    else if (b < 0xE0) { out += String.fromCharCode(((b & 0x1F) << 6) | (arr[i++] & 0x3F)); }
    else if (b < 0xF0) { var b2 = arr[i++]; out += String.fromCharCode(((b & 0x0F) << 12) | ((b2 & 0x3F) << 6) | (arr[i++] & 0x3F)); }
    else { var b2 = arr[i++], b3 = arr[i++]; var cp = ((b & 0x07) << 18) | ((b2 & 0x3F) << 12) | ((b3 & 0x3F) << 6) | (arr[i++] & 0x3F); cp -= 0x10000; out += String.fromCharCode(0xD800 + (cp >> 10), 0xDC00 + (cp & 0x3FF)); }
  }
  return out;
};

// Buffer polyfill
globalThis.Buffer = {
  from: function(data, encoding) {
    if (typeof data === 'string') return data;
    if (Array.isArray(data)) return data.map(function(c) { return String.fromCharCode(c); }).join('');
    return String(data);
  },
  alloc: function(size) { return new Array(size).fill(0); },
  isBuffer: function(obj) { return false; },
  concat: function(bufs) { return bufs.join(''); }
};

globalThis.__lxUtils = {
  buffer: {
    from: function(str, encoding) { return str; },
    bufToString: function(buf, encoding) { return typeof buf === 'string' ? buf : String(buf); }
  },
  crypto: {
    md5: function(str) { return str; },
    aesEncrypt: function(buf, mode, key, iv) { return buf; },
    aesDecrypt: function(buf, mode, key, iv) { return buf; },
    rsaEncrypt: function(buf, key) { return buf; }
  }
};

globalThis.lx = {
  version: '2.0.0',
  env: 'mobile',
  EVENT_NAMES: globalThis.EVENT_NAMES,
  on: function(event, handler) {
    var id = 'h_' + Date.now() + '_' + Math.random().toString(16).slice(2);
    __lxNativeLog('lx.on called: event=' + event + ', id=' + id);

    // v2 per-action events: music.search, music.url, music.lyric, music.pic, music.songList, etc.
    var actionMatch = event.match(/^music\.(.+)${'$'}/);
    if (actionMatch) {
      var action = actionMatch[1];
      // Normalize common aliases
      if (action === 'url') action = 'musicUrl';
      if (action === 'pic') action = 'songPic';
      if (action === 'songList') action = 'songList';
      globalThis.__lxActionHandlers[action] = handler;
      __lxNativeLog('PER-ACTION handler set: action=' + action + ', id=' + id);
      // Also register a unified handler so hasHandler() returns true
      if (!globalThis.__lxHandlers['__unified__']) {
        var unifiedId = '__unified__';
        globalThis.__lxHandlers[unifiedId] = function(payload) {
          var a = payload.action || '';
          // Normalize incoming action to match registered action names
          var fn = globalThis.__lxActionHandlers[a];
          if (!fn) {
            // Try common aliases
            if (a === 'musicUrl') fn = globalThis.__lxActionHandlers['url'] || globalThis.__lxActionHandlers['musicUrl'];
            if (a === 'search') fn = globalThis.__lxActionHandlers['search'];
            if (a === 'lyric') fn = globalThis.__lxActionHandlers['lyric'];
          }
          if (!fn) return { error: 'no handler for action: ' + a };
          // v2 per-action handlers receive (source, info, ...) not the full payload object
          return fn(payload.source, payload.info || {});
        };
        __lxNativeOn('request', unifiedId);
      }
      return;
    }

    // Standard v1 event handling
    globalThis.__lxHandlers[id] = handler;
    var normalizedEvent = event;
    if (event === 'music.request') normalizedEvent = 'request';
    if (event === 'musicSources.request') normalizedEvent = 'request';
    __lxNativeOn(normalizedEvent, id);
  },
  send: function(event, data) {
    __lxNativeLog('lx.send called: event=' + event);
    return __lxNativeSend(event, data || {});
  },
  request: function(url, options, cb) {
    var reqId = 'r_' + Date.now() + '_' + Math.random().toString(16).slice(2);
    if (typeof options === 'function') { cb = options; options = {}; }
    var ret = __lxNativeRequest(reqId, url, options || {});
    if (ret && typeof ret === 'object') {
      ret.bodyRaw = ret.body;
      ret.body = globalThis.__lxWrapResponseBody(ret.body);
    }
    if (typeof cb === 'function') {
      try { cb(ret.error ? ret.error : null, ret); } catch(e) { __lxNativeLog('cb error: ' + e); }
    }
    if (ret.error) {
      var cancelFn = function() {};
      var rejectedPromise = Promise.reject(new Error(ret.error));
      rejectedPromise.catch(function() {});
      cancelFn.promise = rejectedPromise;
      return cancelFn;
    }
    var cancelFn2 = function() { __lxNativeCancelRequest(reqId); };
    cancelFn2.promise = Promise.resolve(ret);
    return cancelFn2;
  },
  utils: globalThis.__lxUtils,
  currentScriptInfo: { name: 'lx-plugin', version: '0.0.0' }
};

// CeruMusic native plugin compatibility layer
globalThis.__lxTryParseBody = function(body) {
  if (body == null) return '';
  if (typeof body !== 'string') return body;
  var t = body.trim();
  if (!t) return '';
  var startsJson = (t[0] === '{' && t[t.length - 1] === '}') || (t[0] === '[' && t[t.length - 1] === ']');
  if (!startsJson) return body;
  try { return JSON.parse(t); } catch (e) { return body; }
};
globalThis.__lxWrapResponseBody = function(rawBody) {
  if (rawBody == null) return '';
  if (typeof rawBody !== 'string') return rawBody;
  var parsed = globalThis.__lxTryParseBody(rawBody);
  if (typeof parsed === 'string') return rawBody;
  var wrapped = new String(rawBody);
  if (parsed && typeof parsed === 'object') {
    try {
      for (var k in parsed) wrapped[k] = parsed[k];
      wrapped.__json = parsed;
    } catch (e) {}
  }
  return wrapped;
};

globalThis.cerumusic = {
  version: '1.0.0',
  request: function(url, options) {
    options = options || {};
    var reqId = 'c_' + Date.now() + '_' + Math.random().toString(16).slice(2);
    var ret = __lxNativeRequest(reqId, String(url), {
      method: options.method || options.type || 'GET',
      headers: options.headers || {},
      body: options.body || options.data || ''
    });
    if (ret.error) return Promise.reject(new Error(ret.error));
    return Promise.resolve({
      statusCode: ret.statusCode || 0,
      statusMessage: ret.statusMessage || '',
      headers: ret.headers || {},
      body: globalThis.__lxTryParseBody(ret.body)
    });
  },
  NoticeCenter: function(type, data) {
    __lxNativeLog('cerumusic.NoticeCenter: ' + String(type || ''));
    if (type === 'inited' || type === globalThis.EVENT_NAMES.inited) {
      __lxNativeSend(globalThis.EVENT_NAMES.inited, data || {});
    }
    return true;
  },
  utils: {
    buffer: globalThis.__lxUtils.buffer,
    crypto: {
      md5: function(str) { return globalThis.__lxUtils.crypto.md5(str); },
      randomBytes: function(size) {
        var n = Math.max(0, Number(size) || 0);
        var out = [];
        for (var i = 0; i < n; i++) out.push(Math.floor(Math.random() * 256));
        return out;
      },
      aesEncrypt: function(buf, mode, key, iv) { return globalThis.__lxUtils.crypto.aesEncrypt(buf, mode, key, iv); },
      aesDecrypt: function(buf, mode, key, iv) { return globalThis.__lxUtils.crypto.aesDecrypt(buf, mode, key, iv); },
      rsaEncrypt: function(buf, key) { return globalThis.__lxUtils.crypto.rsaEncrypt(buf, key); }
    }
  }
};

globalThis.require = function(name) {
  __lxNativeLog('require called: ' + name);
  if (name === 'crypto') return globalThis.__lxUtils.crypto;
  if (name === 'buffer' || name === 'Buffer') return { Buffer: globalThis.Buffer };
  if (name === 'node:buffer') return { Buffer: globalThis.Buffer };
  if (name === 'querystring' || name === 'qs') return {
    stringify: function(obj) {
      var parts = [];
      for (var k in obj) if (obj.hasOwnProperty(k)) parts.push(encodeURIComponent(k) + '=' + encodeURIComponent(obj[k]));
      return parts.join('&');
    },
    parse: function(str) {
      var obj = {};
      str.split('&').forEach(function(pair) { var kv = pair.split('='); if (kv[0]) obj[decodeURIComponent(kv[0])] = decodeURIComponent(kv.slice(1).join('=')); });
      return obj;
    }
  };
  if (name === 'url' || name === 'node:url') return { URL: globalThis.URL, URLSearchParams: globalThis.URLSearchParams };
  if (name === 'path' || name === 'node:path') return {
    join: function() { return Array.prototype.slice.call(arguments).join('/').replace(/\/+/g, '/'); },
    resolve: function() { return Array.prototype.slice.call(arguments).join('/').replace(/\/+/g, '/'); },
    basename: function(p) { return String(p).split('/').pop(); }
  };
  return {};
};

globalThis.__lxNativeCallRequest = function(handlerId, requestId, payload) {
  try {
    var h = globalThis.__lxHandlers[handlerId];
    if (!h) return { done: true, value: { error: 'handler missing for id=' + handlerId } };
    var result;
    try {
      result = h(payload);
    } catch(syncErr) {
      return { done: true, value: { error: 'handler threw: ' + String(syncErr) } };
    }
    if (result && typeof result.then === 'function') {
      var storeKey = '__nativePromiseResult_' + requestId;
      result.then(function(v) {
        if (typeof v === 'string') v = { url: v };
        globalThis.__nativePromiseStore[storeKey] = { ready: true, value: v || {} };
      }).catch(function(e) {
        globalThis.__nativePromiseStore[storeKey] = { ready: true, value: { error: String(e) } };
      });
      return { done: false };
    }
    var syncVal = result || {};
    if (typeof syncVal === 'string') syncVal = { url: syncVal };
    return { done: true, value: syncVal };
  } catch (e) {
    return { done: true, value: { error: String(e) } };
  }
};

globalThis.__lxNativePollPromise = function(storeKey) {
  var v = globalThis.__nativePromiseStore[storeKey];
  if (!v) return { ready: false };
  delete globalThis.__nativePromiseStore[storeKey];
  return v;
};

globalThis.__lxGetHandlerKeys = function() {
  return Object.keys(globalThis.__lxHandlers || {}).join(',');
};

// fetch polyfill
globalThis.fetch = function(url, init) {
  init = init || {};
  var opts = {
    method: init.method || 'GET',
    headers: init.headers || {},
    body: init.body || ''
  };
  var reqId = 'f_' + Date.now() + '_' + Math.random().toString(16).slice(2);
  var ret = __lxNativeRequest(reqId, String(url), opts);
  if (ret.error) {
    return Promise.reject(new Error(ret.error));
  }
  var respHeaders = ret.headers || {};
  var response = {
    ok: ret.statusCode >= 200 && ret.statusCode < 300,
    status: ret.statusCode,
    statusText: ret.statusMessage || '',
    headers: {
      get: function(name) { return respHeaders[name] || respHeaders[name.toLowerCase()] || null; },
      has: function(name) { return name in respHeaders || name.toLowerCase() in respHeaders; },
      entries: function() { var arr = []; for (var k in respHeaders) arr.push([k, respHeaders[k]]); return arr; }
    },
    url: String(url),
    text: function() { return Promise.resolve(ret.body || ''); },
    json: function() {
      try { return Promise.resolve(JSON.parse(ret.body || '{}')); }
      catch(e) { return Promise.reject(e); }
    },
    arrayBuffer: function() { return Promise.resolve(ret.body || ''); },
    blob: function() { return Promise.resolve(ret.body || ''); },
    clone: function() { return response; }
  };
  return Promise.resolve(response);
};

__lxNativeLog('prelude loaded OK');
""".trimIndent()

    /**
     * Skips when __lxHandlers has any entry, even one for a non-request event. A function export
     * is called with lx. For an object export, each of default, init, setup and main that is a
     * function is called in that order. An object export with a sources field and musicUrl,
     * getLyric or getPic, still with no handlers, gets a bridge. Example: sources [{key:'a',
     * qualitys:['128k']}] with musicUrl sends inited with {a:{name:'a', actions:['musicUrl'],
     * qualitys:['128k']}}. It then registers '__ceru_native__', which maps each action to an
     * export, defaults quality to '320k' and wraps string results.
     */
    private fun buildAutoInit(): String = """
(function() {
  var handlerCount = Object.keys(globalThis.__lxHandlers || {}).length;
  var exp = globalThis.__lxModuleExports;
  __lxNativeLog('AUTO-INIT: handlers=' + handlerCount + ', exports type=' + typeof exp);

  if (handlerCount > 0) {
    __lxNativeLog('AUTO-INIT: handlers already registered, skip');
    return;
  }

  if (typeof exp === 'function') {
    __lxNativeLog('AUTO-INIT: calling module.exports(lx)...');
    try {
      exp(globalThis.lx);
      __lxNativeLog('AUTO-INIT: module.exports(lx) OK, handlers=' + Object.keys(globalThis.__lxHandlers).length);
    } catch(e) {
      __lxNativeLog('AUTO-INIT: module.exports(lx) error: ' + e);
      if (e && e.stack) __lxNativeLog('AUTO-INIT: stack: ' + e.stack);
    }
  } else if (typeof exp === 'object' && exp !== null) {
    var keys = Object.keys(exp);
    __lxNativeLog('AUTO-INIT: module.exports is object, keys=' + keys.join(','));
    var tryFns = ['default', 'init', 'setup', 'main'];
    for (var i = 0; i < tryFns.length; i++) {
      var fnName = tryFns[i];
      if (typeof exp[fnName] === 'function') {
        __lxNativeLog('AUTO-INIT: calling exports.' + fnName + '(lx)...');
        try {
          exp[fnName](globalThis.lx);
          __lxNativeLog('AUTO-INIT: exports.' + fnName + '(lx) OK');
        } catch(e) {
          __lxNativeLog('AUTO-INIT: ' + fnName + ' error: ' + e);
        }
      }
    }

    // CeruMusic native plugin compatibility:
    // module.exports = { pluginInfo, sources, musicUrl, getPic, getLyric, ... }
    var compatHandlerCount = Object.keys(globalThis.__lxHandlers || {}).length;
    var hasCeruShape =
      ((Array.isArray(exp.sources) || typeof exp.sources === 'object') &&
        (typeof exp.musicUrl === 'function' ||
         typeof exp.getLyric === 'function' ||
         typeof exp.getPic === 'function'));
    if (compatHandlerCount === 0 && hasCeruShape) {
      __lxNativeLog('AUTO-INIT: detected Cerulean native plugin, installing bridge');

      var actions = [];
      if (typeof exp.search === 'function' || typeof exp.musicSearch === 'function' || typeof exp.getMusicList === 'function') actions.push('search');
      if (typeof exp.musicUrl === 'function' || typeof exp.url === 'function' || typeof exp.getMusicUrl === 'function') actions.push('musicUrl');
      if (typeof exp.getLyric === 'function' || typeof exp.lyric === 'function') actions.push('lyric');
      if (typeof exp.getPic === 'function' || typeof exp.pic === 'function' || typeof exp.songPic === 'function') actions.push('songPic');
      if (typeof exp.songList === 'function' || typeof exp.getSongList === 'function') actions.push('songList');

      var srcPayload = {};
      if (Array.isArray(exp.sources)) {
        for (var si = 0; si < exp.sources.length; si++) {
          var s = exp.sources[si] || {};
          var key = s.key || s.type || s.id || s.source || s.name || '';
          if (!key) continue;
          var qualitys = s.qualitys || s.qualities || s.musicQuality || [];
          if (!Array.isArray(qualitys)) qualitys = [];
          srcPayload[key] = {
            name: s.name || key,
            actions: actions,
            qualitys: qualitys
          };
        }
      } else if (exp.sources && typeof exp.sources === 'object') {
        var srcKeys = Object.keys(exp.sources);
        for (var sk = 0; sk < srcKeys.length; sk++) {
          var k = srcKeys[sk];
          var val = exp.sources[k];
          if (typeof val === 'string') {
            srcPayload[k] = { name: val || k, actions: actions, qualitys: [] };
          } else {
            var q = (val && (val.qualitys || val.qualities || val.musicQuality)) || [];
            if (!Array.isArray(q)) q = [];
            srcPayload[k] = {
              name: (val && val.name) || k,
              actions: (val && Array.isArray(val.actions) && val.actions.length > 0) ? val.actions : actions,
              qualitys: q
            };
          }
        }
      }
      if (Object.keys(srcPayload).length > 0) {
        __lxNativeSend(globalThis.EVENT_NAMES.inited, {
          openDevTools: false,
          sources: srcPayload,
          pluginInfo: exp.pluginInfo || {}
        });
      }

      var compatId = '__ceru_native__';
      globalThis.__lxHandlers[compatId] = function(payload) {
        var action = (payload && payload.action) || '';
        var source = (payload && payload.source) || '';
        var info = (payload && payload.info) || {};
        var musicInfo = info.musicInfo || info || {};
        var quality = info.type || info.quality || musicInfo.type || '320k';

        try {
          if (action === 'search') {
            var sfn = exp.search || exp.musicSearch || exp.getMusicList;
            if (typeof sfn !== 'function') return { error: 'search not supported by plugin' };
            var keyword = info.keyword || info.key || info.text || '';
            var page = info.page || info.pageNo || 1;
            return sfn(source, keyword, page, info);
          }
          if (action === 'musicUrl' || action === 'url') {
            var mfn = exp.musicUrl || exp.url || exp.getMusicUrl;
            if (typeof mfn !== 'function') return { error: 'musicUrl not supported by plugin' };
            var mret = mfn(source, musicInfo, quality, info);
            if (typeof mret === 'string') return { url: mret };
            return mret || {};
          }
          if (action === 'lyric') {
            var lfn = exp.getLyric || exp.lyric;
            if (typeof lfn !== 'function') return { error: 'lyric not supported by plugin' };
            var lret = lfn(source, musicInfo, info);
            if (typeof lret === 'string') return { lyric: lret };
            return lret || {};
          }
          if (action === 'songPic' || action === 'pic') {
            var pfn = exp.getPic || exp.pic || exp.songPic;
            if (typeof pfn !== 'function') return { error: 'songPic not supported by plugin' };
            var pret = pfn(source, musicInfo, info);
            if (typeof pret === 'string') return { url: pret };
            return pret || {};
          }
          if (action === 'songList') {
            var slfn = exp.songList || exp.getSongList;
            if (typeof slfn !== 'function') return { error: 'songList not supported by plugin' };
            return slfn(source, info, musicInfo) || {};
          }
          return { error: 'unsupported action: ' + action };
        } catch (e) {
          return { error: String(e) };
        }
      };
      __lxNativeOn('request', compatId);
      __lxNativeLog('AUTO-INIT: Cerulean bridge handler registered');
    }
  }

  var finalCount = Object.keys(globalThis.__lxHandlers || {}).length;
  __lxNativeLog('AUTO-INIT: final handlers=' + finalCount);

  if (finalCount === 0) {
    __lxNativeLog('AUTO-INIT: no handlers found');
    __lxNativeLog('AUTO-INIT: lx type=' + typeof globalThis.lx);
    if (globalThis.lx) {
      __lxNativeLog('AUTO-INIT: lx.on type=' + typeof globalThis.lx.on);
    }
  }
})();
""".trimIndent()

    /**
     * Calls are cancelled before the bridge closes, so any request still blocked in execute
     * returns with an error instead of waiting on the network.
     */
    override fun close() {
        pendingCalls.values.forEach { it.cancel() }
        pendingCalls.clear()
        quickJsBridge.close()
    }

    companion object {
        /**
         * Compared against the event name in __lxNativeSend; only this event updates
         * initedPayload.
         */
        const val EVENT_INITED = "inited"
        const val EVENT_REQUEST = "request"
        private const val TAG = "LxJsRuntime"
    }
    /**
     * Sent whenever the plugin gives no User-Agent, or gives one that is blank or contains
     * characters outside printable ASCII and tab.
     */
    private val safeFallbackUserAgent = "LX-Music-Mobile/Android"
}
