package tech.dorverel.npv.npv_ui

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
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

    private fun notificationText(): String? =
        shadowOf(app.getSystemService(NotificationManager::class.java) as NotificationManager).getNotification(4101)
            ?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    private fun start(path: String) = Robolectric.buildService(
        NpvVpnService::class.java,
        Intent(app, NpvVpnService::class.java)
            .setAction(NpvVpnService.ACTION_START)
            .putExtra(NpvVpnService.EXTRA_RUNTIME_CONFIG_PATH, path),
    ).create().startCommand(0, 1).get()

    @Test
    fun blankRuntimeConfigPathPostsErrorAndStops() {
        val service = start("   ")
        assertEquals("Android VPN runtime config path is missing.", notificationText())
        assertEquals("error", NpvVpnService.currentState.state)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
