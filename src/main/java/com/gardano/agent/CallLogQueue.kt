package com.gardano.agent

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Durable queue for call write-backs.
 *
 * Each pending call is one metadata file in <filesDir>/pending_calls/:
 *   <client_ref>.json   target_type/id, duration, status, note, client_ref,
 *                       attempts, queued_at
 *
 * `client_ref` is a unique id per entry and is sent along with the write-back.
 *
 * A CallLogWorker with a CONNECTED-network constraint drains the folder.
 */
object CallLogQueue {

    /** Settable, so that tests and runs point the app at a server on this machine. */
    @Volatile var BASE_URL = "https://telesales.example"
    private const val WORK_NAME = "calllog-writebacks"

    fun dir(ctx: Context): File =
        File(ctx.filesDir, "pending_calls").also { it.mkdirs() }

    fun count(ctx: Context): Int =
        dir(ctx).listFiles { f -> f.name.endsWith(".json") }?.size ?: 0

    /** Persist a call for delivery, then make sure the worker is queued. */
    fun add(ctx: Context, meta: JSONObject) {
        val ref = UUID.randomUUID().toString()
        meta.put("client_ref", ref)
        meta.put("attempts", 0)
        meta.put("queued_at", System.currentTimeMillis())
        File(dir(ctx), "$ref.tmp").apply { writeText(meta.toString()) }.renameTo(File(dir(ctx), "$ref.json"))
        kick(ctx)
    }

    /** (Re)queue the worker. Safe to call whenever new data arrives/authed. */
    fun kick(ctx: Context) = enqueue(ctx, WORK_NAME, CallLogWorker::class.java, ExistingWorkPolicy.APPEND_OR_REPLACE)

    /** Queue [worker] as unique work [name] that waits for the network and backs off exponentially. */
    fun enqueue(ctx: Context, name: String, worker: Class<out ListenableWorker>, policy: ExistingWorkPolicy) {
        val req = OneTimeWorkRequest.Builder(worker)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            name,
            policy,
            req
        )
    }
}
