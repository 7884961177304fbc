/*
 * Turns a per-item key function into a lookup by index over a captured list.
 */
package com.renvotia.app.ui.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class ItemKeyLambda(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * Same bounds rule as the content-type lookup: an out-of-range index throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
