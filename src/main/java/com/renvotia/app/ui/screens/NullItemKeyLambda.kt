package com.renvotia.app.ui.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

object NullItemKeyLambda : Lambda(1), Function1<Any?, Void?> {
    override fun invoke(it: Any?): Void? = null
}
