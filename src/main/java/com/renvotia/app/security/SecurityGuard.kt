/*
 * Ends the running app process by killing its own process id.
 */
package com.renvotia.app.security

/** 安全策略要求时结束本进程 */
object SecurityGuard {
    fun killProcess() {
        android.os.Process.killProcess(android.os.Process.myPid())
    }
}
