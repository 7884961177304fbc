/*
 * Supplies a new RealQuickJsBridge on each call, typed as the QuickJsBridge interface.
 */
package com.renvotia.app.viewmodel

import com.renvotia.app.data.lx.QuickJsBridge
import com.renvotia.app.data.lx.RealQuickJsBridge

// ──────────── LX Plugin ────────────

/** QuickJS 桥接工厂 */
internal object LxBridgeFactory : () -> QuickJsBridge {
    override fun invoke(): QuickJsBridge = RealQuickJsBridge()
}
