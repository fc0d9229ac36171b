package com.gardano.agent

import android.content.SharedPreferences
import org.json.JSONObject

/** The call being placed, kept in the bridge's prefs until CallMonitorService writes it back. */
object PendingCall {

    private const val KEY = "pending_call"

    fun save(prefs: SharedPreferences, targetType: String, targetId: String, phone: String) {
        val call = JSONObject().put("target_type", targetType).put("target_id", targetId).put("phone", phone)
        prefs.edit().putString(KEY, call.toString()).apply()
    }

    fun load(prefs: SharedPreferences): JSONObject? =
        prefs.getString(KEY, null)?.let(::JSONObject)

    fun clear(prefs: SharedPreferences) {
        prefs.edit().remove(KEY).apply()
    }
}
