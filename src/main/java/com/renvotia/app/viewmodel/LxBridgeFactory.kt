package com.renvotia.app.viewmodel

import com.renvotia.app.data.lx.QuickJsBridge
import com.renvotia.app.data.lx.RealQuickJsBridge

// ──────────── LX Plugin ────────────

/** QuickJS 桥接工厂 */
internal object MusicViewModelLxPluginManagerClosure2x1 : () -> QuickJsBridge {
    override fun invoke(): QuickJsBridge = RealQuickJsBridge()
}
