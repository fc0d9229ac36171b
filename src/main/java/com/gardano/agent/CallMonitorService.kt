/*
 * Times the placed call from its first off-hook state to the next idle one and turns that into the
 * write-back record. onStartCommand goes foreground and registers one PhoneStateListener. Its
 * callback, onCallState, stores the off-hook time and, on idle, passes whole seconds to writeBack,
 * then stops the service. onDestroy unregisters the listener. The record comes from PendingCall in
 * agent_prefs, so if none was saved beforehand nothing is queued or sent.
 */
package com.gardano.agent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.SystemClock
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

/**
 * Foreground service started before a call is placed. It watches the call state and,
 * when the placed call goes off-hook and back to idle, queues the write-back in
 * CallLogQueue, tells the web app (`callEnded`) and stops.
 */
class CallMonitorService : Service() {

    private var listener: PhoneStateListener? = null
    private var offHookAt = -1L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or any other action returns before going foreground or listening.
        if (intent?.action != "com.gardano.agent.MONITOR_START") return START_NOT_STICKY
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel("call_monitor", "Call monitor", NotificationManager.IMPORTANCE_LOW))
        startForeground(1, Notification.Builder(this, "call_monitor")
            .setSmallIcon(android.R.drawable.sym_call_outgoing)
            .setContentTitle("Call in progress")
            .build())
        // Created once, so a repeated start does not register a second listener.
        if (listener == null) {
            listener = object : PhoneStateListener() {
                override fun onCallStateChanged(state: Int, phoneNumber: String?) = onCallState(state)
            }
            telephony().listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
        }
        return START_NOT_STICKY
    }

    private fun onCallState(state: Int) {
        // -1 means not yet off-hook: an idle state before any off-hook is ignored, and later
        // off-hooks keep the first time.
        if (state == TelephonyManager.CALL_STATE_OFFHOOK && offHookAt < 0) {
            offHookAt = SystemClock.elapsedRealtime()
        } else if (state == TelephonyManager.CALL_STATE_IDLE && offHookAt >= 0) {
            // Milliseconds are cut to whole seconds, so 12 500 ms gives 12.
            writeBack((SystemClock.elapsedRealtime() - offHookAt) / 1000)
            stopSelf()
        }
    }

    private fun writeBack(duration: Long) {
        val prefs = getSharedPreferences("agent_prefs", MODE_PRIVATE)
        val call = PendingCall.load(prefs) ?: return
        // A duration of 0, meaning a call shorter than one second, is recorded as no_answer.
        call.put("duration", duration)
            .put("status", if (duration > 0) "answered" else "no_answer")
            .put("note", "")
        CallLogQueue.add(this, call)
        PendingCall.clear(prefs)
        AgentBridge.dispatchToWeb("callEnded", call.toString())
    }

    override fun onDestroy() {
        listener?.let { telephony().listen(it, PhoneStateListener.LISTEN_NONE) }
        listener = null
        super.onDestroy()
    }

    private fun telephony() = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
}
