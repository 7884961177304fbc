/*
 * Starts sponsor-key verification in the given scope, sets a busy flag while it runs, and reports
 * the result through the shared state holders.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.renvotia.app.data.LocalStorage
import com.renvotia.app.data.api.SponsorService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MineScreenSponsorDialogClosure3x1x5x2(
    private val scope: CoroutineScope,
    private val isVerifying: MutableState<Boolean>,
    private val verifyMsg: MutableState<String>,
    private val keyInput: MutableState<String>,
    private val onSponsorVerified: () -> Unit,
    private val alreadyVerified: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            isVerifying.value = true
            // Clears the previous message so an old result does not show while a new check runs.
            verifyMsg.value = ""
            val k = keyInput.value
            val result = SponsorService.verifySponsorKey(k)
            // The busy flag is reset before either branch runs, so both success and failure clear
            // it.
            isVerifying.value = false
            result.fold(
                onSuccess = { r ->
                    verifyMsg.value = "${if (r.valid) "✅" else "❌"} ${r.msg}"
                    if (r.valid) {
                        // Only a valid key saves the flag, marks the local state and then calls
                        // the callback, in that order.
                        LocalStorage.saveSponsorVerified(true)
                        alreadyVerified.value = true
                        onSponsorVerified()
                    }
                },
                onFailure = { e ->
                    verifyMsg.value = "❌ 验证失败：${e.message ?: "网络错误"}"
                }
            )
        }
    }
}
