/*
 * Requests an upgrade activation for qq and the device id, then writes a success or failure
 * message into the view model and clears its loading flag.
 */
package com.renvotia.app.viewmodel

import com.renvotia.app.data.api.UpgradeActivationService
import kotlinx.coroutines.CoroutineScope

internal class MusicViewModelRequestActivationClosure(
    private val qq: String,
    private val deviceId: String,
    private val model: MusicViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val r = UpgradeActivationService.requestActivation(qq, deviceId)
        // The activation code line is appended only when the response includes one.
        r.onSuccess { model.upgradeActivationMsg = "✅ ${it.msg}${if (it.activationCode != null) "\n激活码: ${it.activationCode}" else ""}" }
        r.onFailure { model.upgradeActivationMsg = "❌ ${it.message}" }
        // Runs after both handlers, so loading ends either way.
        model.isUpgradeActivationLoading = false
    }
}
