/*
 * Tests NpvVpnService's start failures, status notifications, revoke handling and platform helpers
 * under Robolectric. The service reports in two ways the tests read back: the companion's
 * currentState, and the foreground notification posted under id 4101, read from the shadow
 * notification manager. lastStatusKey is shared companion state that decides whether a status is
 * notified again. It is cleared before each test so that an earlier test cannot hide a
 * notification.
 */
package tech.dorverel.npv.npv_ui

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.ColorSpace
import app.tunnel.StatusEvent
import app.vpn.HostView
import app.vpn.PlatformHelpers
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NpvVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun resetSharedState() {
        NpvVpnService.lastStatusKey = null
    }

    private val notifications = app.getSystemService(NotificationManager::class.java) as NotificationManager

    /**
     * Null while nothing is posted under that id, for example after cancelAll.
     */
    private fun notificationText(): String? =
        shadowOf(notifications).getNotification(4101)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /**
     * Runs create and one start command, as Android would for a started service, and returns the
     * service.
     */
    private fun start(path: String) = Robolectric.buildService(
        NpvVpnService::class.java,
        Intent(app, NpvVpnService::class.java)
            .setAction(NpvVpnService.ACTION_START)
            .putExtra(NpvVpnService.EXTRA_RUNTIME_CONFIG_PATH, path),
    ).create().startCommand(0, 1).get()

    @Test
    fun blankRuntimeConfigPathPostsErrorAndStops() {
        // A blank path counts as missing: the service posts the error, moves to error and stops
        // itself.
        val service = start("   ")
        assertEquals("Android VPN runtime config path is missing.", notificationText())
        assertEquals("error", NpvVpnService.currentState.state)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun unreadableRuntimeConfigPostsItsErrorAndStops() {
        val service = start("/no/such/npv.json")
        // The loader's message, including the path, becomes the state's message, and no runner is
        // created.
        assertEquals("VPN runtime config does not exist: /no/such/npv.json", NpvVpnService.currentState.message)
        assertEquals("error", NpvVpnService.currentState.state)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(service.tunnelRunner)
    }

    @Test
    fun notificationTextFollowsTheState() {
        val service = Robolectric.buildService(NpvVpnService::class.java).create().get()
        fun text(state: String, message: String?) =
            service.buildNotification(StatusEvent(state, message)).extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        // Starting, connected and idle show fixed text and ignore the message. Reconnecting and
        // error show the message when there is one and a default otherwise.
        assertEquals("Connecting secure tunnel...", text("starting", "ignored"))
        assertEquals("Restoring secure tunnel...", text("reconnecting", null))
        assertEquals("Link lost", text("reconnecting", "Link lost"))
        assertEquals("Traffic is protected.", text("connected", "ignored"))
        assertEquals("Tunnel error", text("error", null))
        assertEquals("Bad key", text("error", "Bad key"))
        assertEquals("Disconnecting...", text("stopping", null))
        assertEquals("Secure tunnel is idle.", text("idle", "ignored"))
    }

    @Test
    fun aRepeatedStateAndMessageIsNotNotifiedAgain() {
        val service = Robolectric.buildService(NpvVpnService::class.java).create().get()
        // A null message and "" count as the same status: the notification cancelled here is not
        // posted again, yet currentState still takes the new event.
        service.showStatus(StatusEvent("reconnecting", null))
        notifications.cancelAll()
        service.showStatus(StatusEvent("reconnecting", ""))
        assertNull(shadowOf(notifications).getNotification(4101))
        assertEquals("", NpvVpnService.currentState.message)
        // A changed message is a new status, so it is notified.
        service.showStatus(StatusEvent("reconnecting", "Link lost"))
        assertEquals("Link lost", notificationText())
    }

    @Test
    fun revokeGoesIdleWithTheRevokeMessageAndStops() {
        val service = Robolectric.buildService(NpvVpnService::class.java).create().get()
        service.onRevoke()
        // A revoke moves to idle with its own message, not to error, and stops the service.
        assertEquals("VPN permission was revoked by Android.", NpvVpnService.currentState.message)
        assertEquals("idle", NpvVpnService.currentState.state)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun platformHelpersSetUpTheChannelViewAndLocaleCalls() {
        // Creating the service creates its notification channel, which the next lines read back.
        Robolectric.buildService(NpvVpnService::class.java).create()
        val channel = notifications.getNotificationChannel("dorverel_connect_vpn")
        assertEquals("Foreground VPN session notifications", channel.description)
        assertFalse(channel.canShowBadge())
        val view = HostView(app)
        PlatformHelpers.markImportantForAutofill(view)
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_YES, view.importantForAutofill)
        // The range comes back lower-cased, as Locale.LanguageRange gives it.
        assertEquals("en-us", PlatformHelpers.languageRange("en-US").range)
        // The color space returned is the named sRGB one, matched by id.
        assertEquals(ColorSpace.Named.SRGB.ordinal, PlatformHelpers.srgbColorSpace().id)
    }
}
