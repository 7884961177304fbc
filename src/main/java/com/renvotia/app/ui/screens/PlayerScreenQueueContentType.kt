/*
 * Content-type lookup for queue rows that returns null for every index.
 */
package com.renvotia.app.ui.screens

/** 播放队列各行的 contentType（默认：无）。 */
internal class PlayerScreenQueueContentType(
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = null
}
