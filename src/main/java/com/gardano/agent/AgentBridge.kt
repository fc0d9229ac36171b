/*
 * Exposes native phone features to JavaScript running in a WebView. It stores language, token and
 * brand in SharedPreferences, places SIM calls through the system dialler, posts GPS clock-ins to
 * the server and hands call recordings to UploadQueue. Every result goes back to the page as a DOM
 * CustomEvent through notifyWebView, which posts to the main thread. The companion object keeps
 * the most recently constructed bridge, so background components can send events into its WebView.
 */
package com.gardano.agent

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.File
import java.io.IOException

class AgentBridge(
    private val context: Context,
    private val webView: WebView,
    private val prefs: SharedPreferences
) {
    companion object {
        @Volatile private var active: AgentBridge? = null

        /**
         * Static entry point so background components can fire a JS event
         * into the most recently created bridge's WebView on the main thread.
         */
        fun dispatchToWeb(event: String, data: String) {
            active?.notifyWebView(event, data)
        }
    }

    /**
     * JavascriptInterface methods and OkHttp callbacks run off the UI thread, but
     * evaluateJavascript must run on it, so every event is posted through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val httpClient = OkHttpClient()

    // ── Base URL ──
    private val BASE_URL get() = CallLogQueue.BASE_URL

    init {
        // A bridge built later replaces an earlier one as the target of dispatchToWeb.
        active = this
    }

    // ── Language ──────────────────────────────────────────────────
    @JavascriptInterface
    fun setLanguage(lang: String) {
        // apply() writes in the background. getLanguage reads the same key and falls back to "en".
        prefs.edit().putString("lang", lang).apply()
    }

    @JavascriptInterface
    fun getLanguage(): String = prefs.getString("lang", "en") ?: "en"

    // ── Auth Token ────────────────────────────────────────────────
    @JavascriptInterface
    fun saveToken(token: String) {
        prefs.edit().putString("token", token).apply()
        // A token is available again — drain any queued uploads.
        if (token.isNotEmpty()) UploadQueue.kick(context.applicationContext)
    }

    @JavascriptInterface
    fun getToken(): String = prefs.getString("token", "") ?: ""

    // ── Start Call (JSON context + cache PendingCall for write-back) ──
    //
    // Expects a JSON object string: {"target_type":"lead","target_id":5,"phone":"+60.."}
    // Anything that doesn't parse as a JSON object is reported as a callError.
    @JavascriptInterface
    fun startCall(contextJson: String) {
        // A parse failure becomes null instead of an exception, so malformed input is reported as
        // a callError event.
        val obj = runCatching { JSONObject(contextJson) }.getOrNull()
        if (obj == null) {
            notifyWebView("callError", """{"success":false,"error":"invalid context json"}""")
            return
        }

        val phone      = obj.optString("phone").trim()
        // optString's default covers a missing key, and ifEmpty covers a key that is present but
        // empty, so both become "lead".
        val targetType = obj.optString("target_type", "lead").ifEmpty { "lead" }
        // target_id may be numeric or a string — keep its textual form.
        val targetId   = if (obj.has("target_id") && !obj.isNull("target_id"))
                             // The value keeps its textual form, so 5 becomes "5" and "abc" stays
                             // "abc". A missing or JSON-null target_id yields "".
                             obj.get("target_id").toString() else ""
        beginCall(phone, targetType, targetId)
    }

    // Explicit triple instead of a JSON context.
    @JavascriptInterface
    fun dial(phone: String, targetType: String, targetId: String) {
        // Applies the same trimming and "lead" default as startCall, but targetId is passed
        // through unchanged.
        beginCall(phone.trim(), targetType.ifEmpty { "lead" }, targetId)
    }

    private fun beginCall(phone: String, targetType: String, targetId: String) {
        if (phone.isEmpty()) {
            notifyWebView("callError", """{"success":false,"error":"missing phone"}""")
            return
        }

        // The call context is stored before the dialler launches. The catch below clears it if the
        // launch throws.
        PendingCall.save(prefs, targetType, targetId, phone)

        // Start the call-monitor foreground service before placing the call.
        try {
            val svc = Intent(context, CallMonitorService::class.java).setAction(
                "com.gardano.agent.MONITOR_START")
            // startForegroundService is used because a plain startService can be refused while the
            // app is in the background on newer Android versions.
            ContextCompat.startForegroundService(context, svc)
        } catch (_: Throwable) {
            // Never block dialling on a failure to start the service.
        }

        // Hand off to the system dialler.
        try {
            // ACTION_CALL dials at once instead of showing the dial pad. Without the CALL_PHONE
            // permission, startActivity throws a SecurityException, which the catch turns into a
            // callError event.
            val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$phone"))
            // This flag is required when the context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            // Fires once the intent is handed off, not when the call connects.
            notifyWebView(
                "callStarted",
                JSONObject()
                    .put("success", true)
                    .put("phone", phone)
                    .put("target_type", targetType)
                    .put("target_id", targetId)
                    .toString()
            )
        } catch (e: Exception) {
            PendingCall.clear(prefs)
            notifyWebView(
                "callError",
                JSONObject().put("success", false).put("error", e.message.toString()).toString()
            )
        }
    }

    // ── Attendance / GPS ──────────────────────────────────────────
    @JavascriptInterface
    fun clockIn(type: String) {
        val fusedClient = LocationServices.getFusedLocationProviderClient(context)
        try {
            // Passing null means there is no cancellation token. A successful result can still
            // carry a null location.
            fusedClient.getCurrentLocation(com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY, null)
                .addOnSuccessListener { location ->
                    val lat = location?.latitude ?: 0.0
                    // A null fix, a failed lookup and a missing permission all fall back to 0.0,
                    // 0.0. Each clockIn therefore ends in exactly one attendance upload.
                    val lng = location?.longitude ?: 0.0
                    uploadAttendance(type, lat, lng)
                }
                .addOnFailureListener {
                    uploadAttendance(type, 0.0, 0.0)
                }
        } catch (e: SecurityException) {
            uploadAttendance(type, 0.0, 0.0)
        }
    }

    private fun uploadAttendance(type: String, lat: Double, lng: Double) {
        val token = prefs.getString("token", "") ?: return
        // Uses the same "gardano" default as getBrand.
        val brand = prefs.getString("brand", "gardano") ?: "gardano"

        val payload = JSONObject().apply {
            put("type", type)
            put("lat", lat)
            put("lng", lng)
            put("brand", brand)
        }

        val body = payload.toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("$BASE_URL/api/merchant/telesales/attendance")
            .post(body)
            .addHeader("Authorization", "Bearer $token")
            .build()

        // The request runs asynchronously, and its callbacks arrive on an OkHttp thread.
        // notifyWebView moves the event onto the main thread.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                notifyWebView(
                    "clockResult",
                    JSONObject().put("success", false).put("error", e.message.toString()).toString()
                )
            }
            override fun onResponse(call: Call, response: Response) {
                // The body is parsed and re-serialised so that the event detail is a valid JS
                // object. A body that is not a JSON object, such as an HTML error page, becomes
                // {"success":false,"error":"HTTP 502"} for a 502.
                val json = runCatching { JSONObject(response.body?.string() ?: "{}").toString() }
                    .getOrElse { JSONObject().put("success", false).put("error", "HTTP ${response.code}").toString() }
                notifyWebView("clockResult", json)
            }
        })
    }

    // ── Call Recording Upload ─────────────────────────────────────
    // Hands the recording to UploadQueue for a retryable background upload
    // and reports how many uploads are pending.
    @JavascriptInterface
    fun uploadRecording(filePath: String, callId: String) {
        val file = File(filePath)
        // A path that does not exist is reported immediately and nothing is queued.
        if (!file.exists()) {
            notifyWebView("uploadResult", """{"success":false,"error":"File not found"}""")
            return
        }
        val meta = JSONObject().put("call_id", callId)
        UploadQueue.add(context.applicationContext, file, meta)
        // The count is read after add, so it includes the recording just queued.
        notifyWebView(
            "uploadResult",
            """{"success":true,"queued":true,"pending":${UploadQueue.count(context)}}"""
        )
    }

    // ── Upload queue visibility / manual retry ────────────────────
    @JavascriptInterface
    fun pendingUploads(): Int = UploadQueue.count(context)

    @JavascriptInterface
    fun retryUploads() {
        // Starts draining the queue straight away instead of waiting for the next trigger, such as
        // saveToken.
        UploadQueue.kick(context.applicationContext)
    }

    // ── Brand storage ─────────────────────────────────────────────
    @JavascriptInterface
    fun saveBrand(brand: String) {
        prefs.edit().putString("brand", brand).apply()
    }

    @JavascriptInterface
    fun getBrand(): String = prefs.getString("brand", "gardano") ?: "gardano"

    // ── Helper: send JS event to WebView ─────────────────────────
    private fun notifyWebView(event: String, data: String) {
        // data is inserted as a raw JS expression, so callers must pass valid JSON. For example,
        // callStarted becomes window.dispatchEvent(new CustomEvent('callStarted', {detail:
        // {"success":true,...}})).
        mainHandler.post {
            webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('$event', {detail: $data}))",
                null
            )
        }
    }
}
