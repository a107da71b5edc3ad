/*
 * Tests the activity's method channel as the engine would use it, with Answers recording every
 * reply. Calls go through vpnChannel.invokeMethod, and the tests then drive what Android would do
 * next. The consent result comes through receiveResult, auth callbacks arrive as new intents
 * through the controller, and delayed timeouts run by idling the main looper. The pending consent
 * request and the pending auth wait each hold one call at a time. Several tests therefore check
 * that a second call is refused while one is held, and that finishing or stopping frees the slot
 * for the next call.
 */
package tech.dorverel.npv.npv_ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import app.invocation.MethodCall
import app.results.MethodResult
import app.tunnel.StatusEvent
import app.vpn.KeyEventCallback
import app.vpn.VpnChannelHandler
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** Records the answers a call gets, as the engine would receive them. */
class Answers : MethodResult {
    /**
     * One entry per answer in arrival order, such as "success:null" or "error:invalid_config", so
     * a test sees both what was answered and that it was answered only once.
     */
    val all = mutableListOf<String>()
    /**
     * Only success sets this; errors leave it unchanged.
     */
    var value: Any? = null
    override fun success(result: Any?) { all += "success:$result"; value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { all += "error:$errorCode" }
    override fun notImplemented() { all += "notImplemented" }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup takes the activity through create, start and resume, so the channel exists before any
     * call.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    /**
     * The pairs become the call's argument map; with none it is empty, which startVpn treats as a
     * missing path.
     */
    private fun call(method: String, vararg args: Pair<String, Any>) =
        Answers().also { activity.vpnChannel.invokeMethod(MethodCall(method, mapOf(*args)), it) }

    private fun nextService(): Intent = shadowOf(activity).nextStartedService

    private fun openCallback(url: String) = controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    @Test
    fun startVpnWithConsentHeldStartsServiceWithTrimmedPath() {
        // A null prepare result means consent is already held, so startVpn answers at once and
        // nothing is left pending.
        ShadowVpnService.setPrepareResult(null)
        assertEquals(listOf("success:null"), call("startVpn", "runtimeConfigPath" to "  /data/npv.json ").all)
        val started = nextService()
        assertEquals(NpvVpnService.ACTION_START, started.action)
        assertEquals("/data/npv.json", started.getStringExtra(NpvVpnService.EXTRA_RUNTIME_CONFIG_PATH))
        assertNull(activity.pendingVpnRequest)
    }

    @Test
    fun startVpnWaitsForConsentAndStartsWhenGranted() {
        val answers = call("startVpn", "runtimeConfigPath" to "/data/npv.json")
        // No answer yet: the call is held until the consent activity returns.
        assertEquals(emptyList<String>(), answers.all)
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals(0x1006, consent.requestCode)
        // Only one start may wait for consent; the second is refused, and its path is never used,
        // as the extra checked below shows.
        assertEquals(listOf("error:vpn_permission_pending"), call("startVpn", "runtimeConfigPath" to "/x").all)

        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertEquals(listOf("success:null"), answers.all)
        assertEquals("/data/npv.json", nextService().getStringExtra(NpvVpnService.EXTRA_RUNTIME_CONFIG_PATH))
    }

    @Test
    fun refusedConsentAnswersErrorAndClearsThePendingStart() {
        val answers = call("startVpn", "runtimeConfigPath" to "/data/npv.json")
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        // Refusal answers the held call with an error, starts no service and frees the slot, so
        // the next startVpn waits for consent again instead of failing as pending.
        assertEquals(listOf("error:vpn_permission_denied"), answers.all)
        assertNull(activity.pendingVpnRequest)
        assertNull(shadowOf(activity).peekNextStartedService())
        assertEquals(emptyList<String>(), call("startVpn", "runtimeConfigPath" to "/data/npv.json").all)
    }

    @Test
    fun startVpnWithBlankPathIsInvalidConfig() {
        assertEquals(listOf("error:invalid_config"), call("startVpn", "runtimeConfigPath" to "  ").all)
        assertEquals(listOf("error:invalid_config"), call("startVpn").all)
    }

    @Test
    fun stopVpnSendsStopAndClearsThePendingStart() {
        call("startVpn", "runtimeConfigPath" to "/data/npv.json")
        assertEquals(listOf("success:null"), call("stopVpn").all)
        assertEquals(NpvVpnService.ACTION_STOP, nextService().action)
        // After a stop, a new start waits for consent again rather than being refused as pending.
        assertEquals(emptyList<String>(), call("startVpn", "runtimeConfigPath" to "/data/npv.json").all)
    }

    @Test
    fun statusAnswersTheServiceState() {
        // The status answer copies every StatusEvent field, with the byte counts arriving as Long.
        NpvVpnService.currentState = StatusEvent("connected", "Traffic is protected.", "s-1", "2026-01-01T00:00:00Z", 5, 7)
        assertEquals(
            mapOf("status" to "connected", "message" to "Traffic is protected.", "sessionId" to "s-1",
                "startedAt" to "2026-01-01T00:00:00Z", "txBytes" to 5L, "rxBytes" to 7L),
            call("status").value,
        )
    }

    @Test
    fun authCallbackOpenedBeforeTheCallIsAnsweredOnce() {
        openCallback("npv://auth-callback?code=1")
        // A callback opened with nobody waiting is kept and handed to the first await, then
        // dropped, so the second await has to wait.
        assertEquals(listOf("success:npv://auth-callback?code=1"), call("awaitAuthCallback").all)
        val second = call("awaitAuthCallback", "timeoutMs" to 1000)
        assertEquals(emptyList<String>(), second.all)
        // A third await while the second still waits is refused.
        assertEquals(listOf("error:auth_callback_pending"), call("awaitAuthCallback").all)
        openCallback("npv://auth-callback?code=2")
        assertEquals(listOf("success:npv://auth-callback?code=2"), second.all)
        // Idling past the 1000 ms timeout adds no timeout error, so answering the wait also ended
        // its timer.
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(2))
        assertEquals(1, second.all.size)
    }

    @Test
    fun authCallbackWaitTimesOut() {
        val answers = call("awaitAuthCallback", "timeoutMs" to 500)
        // The timeout fires at exactly 500 ms: nothing at 499, then the error at 500, after which
        // no wait is pending.
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(499))
        assertEquals(emptyList<String>(), answers.all)
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(1))
        assertEquals(listOf("error:auth_callback_timeout"), answers.all)
        assertNull(activity.pendingAuthResult)
    }

    @Test
    fun openExternalUrlStartsABrowsableView() {
        assertEquals(listOf("success:null"), call("openExternalUrl", "url" to " https://id.example/login ").all)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://id.example/login", opened.dataString)
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertEquals(listOf("error:invalid_url"), call("openExternalUrl", "url" to " ").all)
        // checkActivities(true) makes starting an activity that nothing resolves fail, which the
        // activity answers as open_url_failed.
        shadowOf(activity.application).checkActivities(true)
        assertEquals(listOf("error:open_url_failed"), call("openExternalUrl", "url" to "https://id.example/").all)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals(listOf("notImplemented"), call("connectBluetooth").all)
    }

    @Test
    fun keyEventReplyTellsTheCallbackWhetherItWasHandled() {
        val seen = mutableListOf<Boolean>()
        // Only a reply whose handled is the boolean true counts as handled; a null reply or any
        // other value reports false.
        val reply = VpnChannelHandler(VpnChannelHandler(KeyEventCallback { seen += it }))
        reply.onKeyEventReply(JSONObject().put("handled", true))
        reply.onKeyEventReply(null)
        reply.onKeyEventReply(JSONObject().put("handled", "maybe"))
        assertEquals(listOf(true, false, false), seen)
    }
}
