/*
 * Sends JSON POST requests to the server to check whether a QQ number is in a group and to verify
 * a device's activation code. Each public call switches to the IO dispatcher and builds a JSON
 * body. It sends the body through serverPost, which tries each base URL from MusicApiService in
 * turn. parseData then accepts only a root with code 200 and hands back its data object.
 * checkGroup and activate wrap every outcome, including exceptions, in a Result instead of
 * throwing.
 */
package com.renvotia.app.data.api

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * 升级激活服务。
 *
 * 调用服务器接口完成群验证、提交申请和激活码验证，例如：
 *   POST /api/upgrade/check_group   — 群验证
 *   POST /api/upgrade/activate      — 激活码验证
 */
object UpgradeActivationService {

    private const val TAG = "UpgradeActivation"
    private const val JSON_TYPE = "application/json"

    data class GroupCheckResult(val inGroup: Boolean, val nickname: String)

    data class ActivateResult(val activated: Boolean, val msg: String)

    /**
     * 群验证（检测用户是否已在群中）。
     * 传 QQ 号即可。
     */
    suspend fun checkGroup(qq: String): Result<GroupCheckResult> = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().put("qq_number", qq).toString()
            val resp = serverPost("/api/upgrade/check_group", body)
            // A null here covers three cases: no server answered, the code was not 200, or the
            // JSON did not parse. All three give the same failure message.
            val data = parseData(resp) ?: return@withContext Result.failure(Exception("群验证请求失败"))
            // A missing inGroup field reads as false, so a successful result with inGroup false
            // does not prove the server reported it.
            val inGroup = data.optBoolean("inGroup", false)
            val nickname = data.optString("nickname", "")
            Result.success(GroupCheckResult(inGroup, nickname))
        } catch (e: Exception) {
            Log.w(TAG, "checkGroup failed: ${e.message}")
            Result.failure(e)
        }
    }

    data class ActivationRequestResult(val status: String, val msg: String, val activationCode: String?)

    /**
     * 提交激活申请，传入 QQ 号和设备ID。
     */
    suspend fun requestActivation(qq: String, deviceId: String): Result<ActivationRequestResult> =
        withContext(Dispatchers.IO, UpgradeActivationServiceRequestActivationClosure2(qq, deviceId))

    /**
     * 激活码验证。
     * 传入设备ID和激活码。
     */
    suspend fun activate(deviceId: String, code: String): Result<ActivateResult> = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject()
                .put("device_id", deviceId)
                .put("activation_code", code)
                .toString()
            val resp = serverPost("/api/upgrade/activate", body)
            val data = parseData(resp)
            // Unlike checkGroup, this branch keeps the server's own msg text when the response is
            // readable but not code 200.
            if (data == null) {
                // 尝试解析 msg 字段获取错误信息
                val errorMsg = parseErrorMsg(resp) ?: "激活失败"
                return@withContext Result.failure(Exception(errorMsg))
            }
            val activated = data.optBoolean("activated", false)
            val msg = data.optString("msg", "")
            Result.success(ActivateResult(activated, msg))
        } catch (e: Exception) {
            Log.w(TAG, "activate failed: ${e.message}")
            Result.failure(e)
        }
    }

    // ===== 内部工具 =====

    internal fun serverPost(path: String, jsonBody: String): String? {
        val client = MusicApiService.sharedClient()
        // Bases are tried in the order given. The loop stops at the first response with a body,
        // whatever its HTTP status, so a 500 with a body still counts as a reply and marks that
        // base healthy.
        for (base in MusicApiService.serverBaseUrls()) {
            try {
                // Trimming the trailing slash joins base and path with exactly one slash.
                val url = base.trimEnd('/') + path
                val builder = Request.Builder()
                    .url(url)
                    .post(RequestBody.create(JSON_TYPE.toMediaTypeOrNull(), jsonBody))
                val request = MusicApiService.attachServerAuthHeaders(builder, false).build()
                client.newCall(request).execute().use { resp ->
                    val bodyStr = resp.body?.string()
                    if (bodyStr != null) {
                        MusicApiService.markServerHealthy(base)
                        return bodyStr
                    }
                }
            } catch (e: Exception) {
                // A failed base is only logged and the next one is tried. Null comes back once
                // every base has failed.
                Log.w(TAG, "serverPost failed ($base$path): ${e.message}")
            }
        }
        return null
    }

    /**
     * 解析响应中 code=200 的 data 字段；否则返回 null。
     */
    internal fun parseData(resp: String?): JSONObject? {
        if (resp.isNullOrBlank()) return null
        return try {
            val root = JSONObject(resp)
            // A missing code defaults to 0 and is rejected. A code of 200 with no data object also
            // yields null.
            if (root.optInt("code", 0) == 200) root.optJSONObject("data") else null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * 从 JSON 响应中提取 msg 错误信息，用于激活失败时的用户提示。
     */
    internal fun parseErrorMsg(resp: String?): String? {
        if (resp.isNullOrBlank()) return null
        return try {
            // A blank or missing msg becomes null so the caller falls back to its default text.
            JSONObject(resp).optString("msg", "").takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }
}
