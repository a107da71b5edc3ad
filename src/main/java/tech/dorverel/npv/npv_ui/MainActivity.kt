/*
 * Connects the engine's vpn method channel to two waits. One is a startVpn answer held across the
 * VPN consent activity result. The other is an awaitAuthCallback answer held until a VIEW intent
 * brings the callback URL or TimeoutRunnable fails it. The lifecycle callbacks here and the
 * main-looper handler all run on the main thread.
 */
package tech.dorverel.npv.npv_ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.messaging.MethodChannel
import app.results.MethodResult
import app.tunnel.PendingVpnStartRequest
import app.vpn.PlatformHelpers
import app.vpn.VpnChannelHandler

/**
 * The launcher. The engine draws the screens and delivers their calls on vpnChannel; this
 * activity keeps the answers that wait for the VPN consent screen or the sign-in callback.
 */
class MainActivity : Activity() {
    /**
     * Bound to the main looper, so a posted timeout runs on the same thread as onNewIntent and
     * cannot interleave with takeAuthCallback.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())
    @JvmField val vpnChannel = MethodChannel("tech.dorverel.npv/vpn")
    @JvmField var pendingVpnResult: MethodResult? = null
    @JvmField var pendingVpnRequest: PendingVpnStartRequest? = null
    @JvmField var pendingAuthResult: MethodResult? = null
    /**
     * Holds a callback URL that arrived before any wait. Only one is kept, and a newer one
     * replaces it.
     */
    @JvmField var pendingAuthUrl: String? = null
    @JvmField var timeoutRunnable: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vpnChannel.setMethodCallHandler(VpnChannelHandler(this))
        // Handles a cold start from the callback link, where the URL comes in the launching
        // intent.
        takeAuthCallback(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest intent, so later reads see the callback
        // instead of the launch intent.
        setIntent(intent)
        takeAuthCallback(intent)
    }

    /** Answers the startVpn call kept while the consent screen was open. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != VpnChannelHandler.VPN_PERMISSION_REQUEST_CODE) return
        // With no kept result there is no call to answer, so the activity result is ignored.
        val result = pendingVpnResult ?: return
        val request = pendingVpnRequest
        // Both fields are cleared before answering, so a second result cannot answer the same call
        // twice.
        pendingVpnResult = null
        pendingVpnRequest = null
        // Consent granted without a stored request also counts as denied, since there is no config
        // path to start with.
        if (resultCode != RESULT_OK || request == null) {
            result.error("vpn_permission_denied", "VPN permission was not granted.", null)
            return
        }
        try {
            val startIntent = Intent(this, NpvVpnService::class.java)
                .setAction(NpvVpnService.ACTION_START)
                .putExtra(NpvVpnService.EXTRA_RUNTIME_CONFIG_PATH, request.runtimeConfigPath)
            PlatformHelpers.startForegroundCompat(this, startIntent)
            result.success(null)
        } catch (e: Exception) {
            result.error("vpn_start_failed", e.message, null)
        }
    }

    /** A sign-in callback URL goes to the waiting awaitAuthCallback call, or is kept for the next one. */
    private fun takeAuthCallback(intent: Intent?) {
        // Only ACTION_VIEW intents that carry data count as callbacks. The plain launcher intent
        // returns here.
        if (intent?.action != Intent.ACTION_VIEW) return
        val url = intent.dataString ?: return
        val waiting = pendingAuthResult
        if (waiting == null) {
            pendingAuthUrl = url
            return
        }
        // Removing the posted timeout first keeps TimeoutRunnable from failing a result that is
        // about to succeed.
        timeoutRunnable?.let { handler.removeCallbacks(it) }
        timeoutRunnable = null
        pendingAuthResult = null
        waiting.success(url)
    }
}
