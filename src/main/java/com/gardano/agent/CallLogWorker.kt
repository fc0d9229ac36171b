package com.gardano.agent

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Drains CallLogQueue. For each pending call: POST a multipart call log to
 * /api/merchant/telesales/calls. Deletes the entry on 2xx.
 *
 * Retry policy (decided after every entry — successes are always deleted, so a
 * dead lead can never block the whole queue):
 *   - no local token (logged out) → retry, keep every file
 *   - 401/403 → token rejected → retry, keep every file
 *   - 5xx / network error (no HTTP code) → retry, keep every file (transient)
 *   - 408 / 429 (rate-limited / timeout) → deferred, retry, keep files
 *   - other 4xx → file-specific (stale target / bad request): count `attempts`,
 *     drop after MAX_REFUSED; otherwise rewrite the metadata with the new count
 *     and retry (backoff spreads it out). Files older than KEEP_DAYS are dropped.
 *   - 2xx success, or attempts reach MAX_REFUSED → delete the entry, move on.
 */
class CallLogWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    companion object {
        private const val MAX_REFUSED = 10
        private const val KEEP_DAYS = 14L

        private val http = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    override fun doWork(): Result {
        val prefs = applicationContext.getSharedPreferences("agent_prefs", Context.MODE_PRIVATE)
        val token = prefs.getString("token", "") ?: ""

        val files = CallLogQueue.dir(applicationContext)
            .listFiles { f -> f.name.endsWith(".json") }
            ?.sortedBy { it.lastModified() } ?: return Result.success()
        if (files.isEmpty()) return Result.success()

        if (token.isEmpty()) return Result.retry() // queue until next login

        var anyPending = false
        for (metaFile in files) {
            if (isStopped) return Result.retry()
            val meta = runCatching { JSONObject(metaFile.readText()) }.getOrNull()
            if (meta == null) { metaFile.delete(); continue }

            // Age sweep.
            val age = System.currentTimeMillis() - meta.optLong("queued_at", System.currentTimeMillis())
            if (age > TimeUnit.DAYS.toMillis(KEEP_DAYS)) { metaFile.delete(); continue }

            val code = send(meta, token)
            when {
                code in 200..299 -> metaFile.delete()
                code == 401 || code == 403 -> return Result.retry() // token rejected; keep all
                code == 408 || code == 429 -> { anyPending = true } // server busy/timeout; retry
                code in 400..499 -> {
                    // 4xx: the record is stale or malformed, not the network.
                    // Bound the retries: after MAX_REFUSED attempts, drop it.
                    val attempts = meta.optInt("attempts", 0) + 1
                    if (attempts >= MAX_REFUSED) {
                        metaFile.delete()
                    } else {
                        meta.put("attempts", attempts)
                        meta.put("last_code", code)
                        metaFile.writeText(meta.toString())
                        anyPending = true
                    }
                }
                else -> { anyPending = true } // 5xx or network error (-1) → retry
            }
        }
        return if (anyPending) Result.retry() else Result.success()
    }

    /** Returns the HTTP status (or -1 on network error). */
    private fun send(meta: JSONObject, token: String): Int {
        val type = meta.optString("target_type", "lead")
        val id = meta.optString("target_id")
        val duration = meta.optLong("duration", 0)
        val status = meta.optString("status", "no_answer")
        val note = meta.optString("note", "")
        val ref = meta.optString("client_ref")

        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("call_source", "sim")
            .addFormDataPart("target_type", type)
            .addFormDataPart("target_id", id)
            .addFormDataPart("duration", duration.toString())
            .addFormDataPart("status", status)
            .addFormDataPart("note", note)
            .addFormDataPart("client_ref", ref)

        val req = Request.Builder()
            .url("${CallLogQueue.BASE_URL}/api/merchant/telesales/calls")
            .post(builder.build())
            .addHeader("Authorization", "Bearer $token")
            .build()

        return try {
            http.newCall(req).execute().use { it.code }
        } catch (e: Exception) {
            -1
        }
    }
}
