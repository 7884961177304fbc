package com.renvotia.app.data.lx

/** Per-plugin runtime settings: JS call timeout, whether plain http is allowed, optional host whitelist. */
data class LxRuntimeOptions(
    val callTimeoutMs: Long,
    val allowHttp: Boolean,
    val hostWhitelist: Set<String> = emptySet()
)
