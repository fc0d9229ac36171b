package com.gardano.agent

import android.content.Context
import androidx.work.ExistingWorkPolicy
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * Durable queue for call recordings, drained by UploadWorker: in <filesDir>/pending_uploads/
 * a copy of each recording beside <client_ref>.json (call_id, client_ref, file, queued_at).
 */
object UploadQueue {

    private const val WORK_NAME = "recording-uploads"

    fun dir(ctx: Context): File =
        File(ctx.filesDir, "pending_uploads").also { it.mkdirs() }

    fun count(ctx: Context): Int =
        dir(ctx).listFiles { f -> f.name.endsWith(".json") }?.size ?: 0

    /** Keep a copy of the recording and its metadata, then make sure the worker is queued. */
    fun add(ctx: Context, file: File, meta: JSONObject) {
        val ref = UUID.randomUUID().toString()
        val kept = file.copyTo(File(dir(ctx), "$ref-${file.name}"))
        meta.put("client_ref", ref)
        meta.put("file", kept.name)
        meta.put("queued_at", System.currentTimeMillis())
        File(dir(ctx), "$ref.tmp").apply { writeText(meta.toString()) }.renameTo(File(dir(ctx), "$ref.json"))
        kick(ctx)
    }

    /** Queue the worker now, replacing one that waits on its backoff. */
    fun kick(ctx: Context) =
        CallLogQueue.enqueue(ctx, WORK_NAME, UploadWorker::class.java, ExistingWorkPolicy.REPLACE)
}
