/*
 * Keeps process-wide runtime switches in volatile fields and a concurrent set, so any thread sees
 * the latest write without locking.
 */
package com.renvotia.app.data

import java.util.concurrent.ConcurrentHashMap

/** 运行时功能开关（无远程地址，默认全部开启） */
object RemoteConfig {
    @Volatile var featureSearch: Boolean = true
    @Volatile var featureDouyinParse: Boolean = true
    /** "auto"、"direct"/"0" 或 "stream"/"proxy"/"1" */
    @Volatile var playbackStreamMode: String = "auto"
    val disabledPlatforms: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * A platform counts as enabled unless its exact name is in disabledPlatforms, so an empty set
     * enables every platform.
     */
    fun isPlatformEnabled(platform: String): Boolean = platform !in disabledPlatforms

    fun getRuntimePlaybackStreamMode(): String = playbackStreamMode
}
