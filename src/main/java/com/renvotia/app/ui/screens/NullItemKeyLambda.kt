/*
 * Key function that ignores its argument and always returns null.
 */
package com.renvotia.app.ui.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

object NullItemKeyLambda : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}
