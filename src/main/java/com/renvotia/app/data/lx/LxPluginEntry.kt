package com.renvotia.app.data.lx

/** An installed LX plugin: the sources it declared in `inited` and the user's enable switches. */
data class LxPluginEntry(
    val id: String,
    val name: String,
    val sources: List<String>,
    val enabled: Boolean = true,
    val disabledSources: Set<String> = emptySet(),
    val fileUri: String = "",
    val version: String = "",
    val description: String = ""
)
