/*
 * Builds the whole screen as one WebView that loads CallLogQueue.BASE_URL. It exposes an
 * AgentBridge under the JavaScript name AgentBridge, and the bridge works on the agent_prefs store
 * that the services and workers read.
 */
package com.gardano.agent

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

/** The start: the agent's web app in a WebView, with AgentBridge as its JavaScript interface. */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        val prefs = getSharedPreferences("agent_prefs", MODE_PRIVATE)
        // Added before loadUrl, since a JavaScript interface is only seen by pages loaded after it
        // is added.
        webView.addJavascriptInterface(AgentBridge(this, webView, prefs), "AgentBridge")
        setContentView(webView)
        webView.loadUrl(CallLogQueue.BASE_URL)

        // Asked only on a fresh start, not when the activity is recreated with saved state.
        if (savedInstanceState == null) {
            requestPermissions(arrayOf(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }
}
