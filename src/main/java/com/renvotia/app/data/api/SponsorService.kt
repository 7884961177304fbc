/*
 * Checks a sponsor key with the server off the main thread. verifySponsorKey sends the key and
 * device id through serverPost, which tries each server base in turn. parseData unwraps a code-200
 * reply, and parseErrorMsg supplies the outer msg when it does not. Errors come back as
 * Result.failure, not thrown.
 */
package com.renvotia.app.data.api

import android.util.Log
import com.renvotia.app.data.LocalStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * 赞助码校验客户端:
 * POST /api/sponsor {key, device_id} → data {valid, msg} (外层 code/data/msg 包壳).
 */
object SponsorService {

    private const val TAG = "SponsorService"
    private const val JSON_TYPE = "application/json"

    data class SponsorVerifyResult(val valid: Boolean, val msg: String)

    suspend fun verifySponsorKey(key: String): Result<SponsorVerifyResult> =
        withContext(Dispatchers.IO) {
            try {
                // This runs inside the try, so a failure loading or creating the id also becomes
                // Result.failure.
                val deviceId = LocalStorage.loadOrCreateDeviceId()
                val body = JSONObject().put("key", key).put("device_id", deviceId).toString()

                val resp = serverPost("/api/sponsor", body)
                val data = parseData(resp)
                // Null here covers a missing or blank reply, invalid JSON, a code other than 200,
                // or no data object.
                if (data != null) {
                    Result.success(
                        SponsorVerifyResult(
                            valid = data.optBoolean("valid", false),
                            msg = data.optString("msg", if (data.optBoolean("valid", false)) "感谢赞助！" else "赞助码无效")
                        )
                    )
                } else {
                    // The server's msg is used when present; a null reply or blank msg gets the
                    // generic retry message.
                    val errMsg = parseErrorMsg(resp) ?: "验证失败，请稍后重试"
                    Result.failure(Exception(errMsg))
                }
            } catch (e: Exception) {
                Log.w(TAG, "verifySponsorKey failed: ${e.message}")
                Result.failure(e)
            }
        }

    /** POST server path (带鉴权头), 依次尝试各服务器地址, 返回首个有响应体的结果. */
    private fun serverPost(path: String, jsonBody: String): String? {
        val client = MusicApiService.sharedClient()
        for (base in MusicApiService.serverBaseUrls()) {
            try {
                val url = base.trimEnd('/') + path
                val req = MusicApiService.attachServerAuthHeaders(
                    Request.Builder().url(url).post(RequestBody.create(JSON_TYPE.toMediaTypeOrNull(), jsonBody)),
                    false
                ).build()
                client.newCall(req).execute().use { resp ->
                    val s = resp.body?.string()
                    // Any non-null body ends the loop whatever the HTTP status, so an error body
                    // from the first server is returned.
                    if (s != null) {
                        MusicApiService.markServerHealthy(base)
                        return s
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "serverPost failed ($base$path): ${e.message}")
            }
        }
        return null
    }

    /** 外层解包: code == 200 → data JSONObject, 否则 null (交给上层取 msg). */
    private fun parseData(resp: String?): JSONObject? {
        if (resp.isNullOrBlank()) return null
        return try {
            val root = JSONObject(resp)
            // A missing code is read as 0, so it is handled like any other non-200 reply.
            if (root.optInt("code", 0) == 200) root.optJSONObject("data") else null
        } catch (_: Exception) { null }
    }

    /** 失败时提取外层 msg, 空白则返回 null. */
    private fun parseErrorMsg(resp: String?): String? {
        if (resp.isNullOrBlank()) return null
        return try { JSONObject(resp).optString("msg", "").takeIf { it.isNotBlank() } }
        catch (_: Exception) { null }
    }
}
