/*
 * Robolectric tests call the AgentBridge that MainActivity registers, as the page would. They
 * check the script the bridge hands back to the WebView, what it leaves in agent_prefs and the
 * upload folder, and the requests that reach the local MockWebServer. runWork runs queued work,
 * and a final ENQUEUED state means the worker asked for a retry.
 */
package com.gardano.agent

import android.Manifest
import android.content.Intent
import androidx.work.WorkInfo.State
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class AgentBridgeTest : AppTest() {

    /**
     * A five-byte text file serves as the recording, so the uploaded part can be compared as text.
     */
    private fun recording() = File(activity.cacheDir, "a.m4a").apply { writeText("AUDIO") }.path

    @Test fun `start loads the web app with the bridge`() {
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(CallLogQueue.BASE_URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(Manifest.permission.CALL_PHONE in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test fun `language, token and brand round-trip through agent_prefs`() {
        val read = { listOf(bridge.getLanguage(), bridge.getToken(), bridge.getBrand()) }
        // With empty prefs the getters give en, an empty token and gardano.
        assertEquals(listOf("en", "", "gardano"), read())
        bridge.setLanguage("ms")
        bridge.saveToken("tok")
        bridge.saveBrand("acme")
        // The raw keys lang, token and brand are checked, because UploadWorker and the other
        // readers of agent_prefs use those keys directly.
        assertEquals(listOf("ms", "tok", "acme"), listOf("lang", "token", "brand").map { prefs.getString(it, null) })
        assertEquals(listOf("ms", "tok", "acme"), read())
    }

    @Test fun `startCall saves the call, starts the monitor and dials`() {
        shadowOf(activity).clearNextStartedActivities()
        // target_id is given as the number 5 and the phone with spaces around it. The saved call
        // holds "5" as a string and the trimmed phone.
        bridge.startCall("""{"target_type":"deal","target_id":5,"phone":" +6012 "}""")
        assertTrue(awaitJs("'callStarted'").contains(""""target_id":"5""""))
        // ACTION_CALL dials at once, with the trimmed number in the tel: URI.
        assertEquals(Intent.ACTION_CALL to "tel:+6012", shadowOf(activity).nextStartedActivity.run { action to dataString })
        assertEquals("com.gardano.agent.MONITOR_START", shadowOf(activity.application).nextStartedService.action)
        assertEquals("""{"target_type":"deal","target_id":"5","phone":"+6012"}""", PendingCall.load(prefs).toString())

        // A JSON array and an object without a phone each give callError. The null checks after
        // the loop show that neither started an activity or a service.
        for ((json, error) in listOf("[1]" to "invalid context json", """{"target_id":5}""" to "missing phone")) {
            bridge.startCall(json)
            assertTrue(awaitJs(error).contains("'callError'"))
        }
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(shadowOf(activity.application).nextStartedService)
    }

    @Test fun `clockIn posts attendance and hands the reply or the error to the page`() {
        bridge.saveToken("tok")
        bridge.saveBrand("acme")
        server.enqueue(MockResponse().setBody("""{"success":true,"type":"in"}"""))
        bridge.clockIn("in")
        assertTrue(awaitJs("'clockResult'").contains("""{"success":true,"type":"in"}"""))
        // The body carries lat and lng as 0 in this environment, plus the saved brand.
        assertEquals("""{"type":"in","lat":0,"lng":0,"brand":"acme"}""", takeRequest("/api/merchant/telesales/attendance"))

        server.enqueue(MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>"))
        bridge.clockIn("in")
        // A non-2xx reply with an HTML body is reported as an error naming HTTP 502, not passed on
        // as the body.
        assertTrue(awaitJs("HTTP 502").contains("'clockResult'"))

        // Once the server is down, the failed connection still comes back as clockResult with
        // success false.
        server.shutdown()
        bridge.clockIn("out")
        assertTrue(awaitJs(""""success":false,"error"""").contains("'clockResult'"))
    }

    @Test fun `uploadRecording queues the file and the worker sends it`() {
        bridge.saveToken("tok")
        bridge.uploadRecording(recording(), "42")
        // The reply reports the entry as queued, with a pending count of 1 right after adding.
        assertTrue(awaitJs("'uploadResult'").contains(""""queued":true,"pending":1"""))
        val ref = JSONObject(UploadQueue.dir(activity).listFiles { f -> f.extension == "json" }!!.single().readText())

        server.enqueue(MockResponse())
        assertEquals(State.SUCCEEDED, runWork("recording-uploads"))
        val body = takeRequest("/api/merchant/telesales/recordings")
        assertEquals(listOf("42", ref["client_ref"], "AUDIO"), fields(body, "call_id", "client_ref", "recording"))
        // The recording copy and its .json are both removed, leaving the folder empty.
        assertEquals(0, UploadQueue.dir(activity).list()!!.size)
    }

    @Test fun `uploads are refused without a file and kept on failure`() {
        bridge.uploadRecording("/no/such.m4a", "1")
        // A missing file is refused before anything is queued, so the count stays 0.
        assertTrue(awaitJs("File not found").contains("'uploadResult'"))
        assertEquals(0, bridge.pendingUploads())

        bridge.uploadRecording(recording(), "1")
        // Without a token the worker retries and sends nothing.
        assertEquals(State.ENQUEUED, runWork("recording-uploads"))
        assertEquals(0, server.requestCount)

        server.enqueue(MockResponse().setResponseCode(503))
        bridge.saveToken("tok")
        assertEquals(State.ENQUEUED, runWork("recording-uploads"))
        assertEquals(1, server.requestCount)
        // After the 503, the recording copy and its .json both remain: 2 files.
        assertEquals(2, UploadQueue.dir(activity).list()!!.size)
    }
}
