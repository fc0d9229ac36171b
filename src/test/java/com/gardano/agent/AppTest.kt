package com.gardano.agent

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** MainActivity and its bridge as the app starts, with WorkManager for tests and a server on this machine. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val server = MockWebServer()
    lateinit var activity: MainActivity
    lateinit var webView: WebView
    lateinit var bridge: AgentBridge
    val prefs get() = activity.getSharedPreferences("agent_prefs", 0)

    @Before fun start() {
        CallLogQueue.BASE_URL = server.url("").toString().trimEnd('/')
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        bridge = shadowOf(webView).getJavascriptInterface("AgentBridge") as AgentBridge
    }

    /** Idles the main thread until the last script given to the WebView holds [text]. */
    fun awaitJs(text: String): String {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shadowOf(webView).lastEvaluatedJavascript?.let { if (text in it) return it }
            Thread.sleep(20)
        }
        error("no script with $text: ${shadowOf(webView).lastEvaluatedJavascript}")
    }

    /** Runs the waiting unique work [name] as when the network comes up; ENQUEUED after it means a retry. */
    fun runWork(name: String) = WorkManager.getInstance(activity).run {
        val id = getWorkInfosForUniqueWork(name).get().first { !it.state.isFinished }.id
        WorkManagerTestInitHelper.getTestDriver(activity)!!.setAllConstraintsMet(id)
        getWorkInfoById(id).get()!!.state
    }

    /** The body of the next request, checked for [path] and the saved token. */
    fun takeRequest(path: String): String = server.takeRequest().run {
        assertEquals(path, this.path)
        assertEquals("Bearer tok", getHeader("Authorization"))
        body.readUtf8()
    }

    /** The multipart fields [names] of a request body. */
    fun fields(body: String, vararg names: String) =
        names.map { Regex("name=\"$it\"[^\r]*\r\n(?:[^\r]+\r\n)*\r\n([^\r]*)").find(body)?.groupValues?.get(1) }
}
