/*
 * Follows a dialled call through CallMonitorService into the call-log queue and on to the server,
 * then pins down how CallLogWorker retries, counts attempts and drops entries. The phone state is
 * set through Robolectric's TelephonyManager shadow, and time moves by idling the main looper.
 */
package com.gardano.agent

import android.os.Looper
import android.telephony.TelephonyManager
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo.State
import androidx.work.testing.TestListenableWorkerBuilder
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class CallWriteBackTest : AppTest() {

    /**
     * The queue folder must hold exactly one file; it is returned with its parsed JSON.
     */
    private fun entry() = CallLogQueue.dir(activity).listFiles()!!.single().let { it to JSONObject(it.readText()) }

    @Test fun `an ended call is queued and posted to the server`() {
        bridge.saveToken("tok")
        bridge.dial("+6012", "lead", "7")
        val start = shadowOf(activity.application).nextStartedService
        // Built from the very intent dial started, so the MONITOR_START check passes.
        val service = Robolectric.buildService(CallMonitorService::class.java, start).create().startCommand(0, 1).get()
        val phone = shadowOf(service.getSystemService(TelephonyManager::class.java))
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        // Idling 12 seconds moves SystemClock.elapsedRealtime on by as much, so the duration is 12
        // and the status answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE)

        val call = entry().second
        val ref = call.getString("client_ref")
        assertEquals(listOf("lead", "7", "+6012", 12, "answered", ""),
            listOf("target_type", "target_id", "phone", "duration", "status", "note").map { call[it] })
        // The callEnded script carries the same client_ref as the queued entry.
        assertTrue(awaitJs("'callEnded'").contains(ref))
        assertNull(PendingCall.load(prefs))
        assertTrue(shadowOf(service).isStoppedBySelf)

        server.enqueue(MockResponse())
        assertEquals(State.SUCCEEDED, runWork("calllog-writebacks"))
        val body = takeRequest("/api/merchant/telesales/calls")
        // Numbers arrive as form text, so duration 12 is sent as "12".
        assertEquals(listOf("7", "12", "answered", ref), fields(body, "target_id", "duration", "status", "client_ref"))
        assertEquals(0, CallLogQueue.count(activity))
    }

    @Test fun `CallLogWorker keeps, counts and drops entries by its rules`() {
        val work = { TestListenableWorkerBuilder.from(activity, CallLogWorker::class.java).build().doWork() }
        CallLogQueue.add(activity, JSONObject().put("target_id", "1"))
        // Without a token the worker retries and sends no request.
        assertEquals(Result.retry(), work())
        assertEquals(0, server.requestCount)

        bridge.saveToken("tok")
        // Eleven replies each give retry, yet the entry ends with 9 attempts, so only the 422
        // replies are counted. The tenth 422 then drops the entry and the run succeeds.
        for (code in listOf(401, 500) + List(9) { 422 }) {
            server.enqueue(MockResponse().setResponseCode(code))
            assertEquals(Result.retry(), work())
        }
        assertEquals(9, entry().second.getInt("attempts"))
        server.enqueue(MockResponse().setResponseCode(422))
        assertEquals(Result.success(), work())
        assertEquals(0, CallLogQueue.count(activity))

        CallLogQueue.add(activity, JSONObject().put("target_id", "2"))
        // With queued_at at 0 the entry is dropped without a request: the count stays at 12, from
        // 11 in the loop plus 1.
        entry().run { first.writeText(second.put("queued_at", 0L).toString()) }
        assertEquals(Result.success(), work())
        assertEquals(12, server.requestCount)
        assertEquals(0, CallLogQueue.count(activity))
    }
}
