/*
 * Sends the QQ number and device id as JSON to the upgrade activation endpoint and wraps the reply
 * in a Result: success when a data object parses, failure otherwise or when an Exception is
 * thrown.
 */
package com.renvotia.app.data.api

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Posts an activation request for the given QQ number and device id.
internal class UpgradeActivationServiceRequestActivationClosure2(
    private val qq: String,
    private val deviceId: String
) : suspend (CoroutineScope) -> Result<UpgradeActivationService.ActivationRequestResult> {

    override suspend fun invoke(scope: CoroutineScope): Result<UpgradeActivationService.ActivationRequestResult> {
        return try {
            val body = JSONObject()
                .put("qq_number", qq)
                .put("device_id", deviceId)
                .toString()
            val resp = UpgradeActivationService.serverPost("/api/upgrade/request_activation", body)
            val data = UpgradeActivationService.parseData(resp)
            if (data != null) {
                val status = data.optString("status", "")
                val msg = data.optString("msg", "")
                // A missing or blank activationCode becomes null rather than an empty string.
                val code = data.optString("activationCode", "").takeIf { it.isNotBlank() }
                Result.success(UpgradeActivationService.ActivationRequestResult(status, msg, code))
            } else {
                // Without a data object, the server's error message is preferred, with a fixed
                // fallback text.
                val errorMsg = UpgradeActivationService.parseErrorMsg(resp) ?: "申请提交失败"
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            // Exceptions are logged and returned, not rethrown, so callers see them only through
            // the Result.
            Log.w("UpgradeActivation", "requestActivation failed: ${e.message}")
            Result.failure(e)
        }
    }
}
