/*
 * Runs NpvVpnService end to end against an Npvd server on this machine, with VpnHost's shadows
 * supplying the VPN interface. Each test writes a runtime config for the server into a temporary
 * folder and starts the service with it. It then waits on the service's shared currentState
 * through awaitState. Server fields such as openResponseType and sendKeys force rejections,
 * unexpected replies or missing keys, and dropConnections forces dropped links. Every started
 * service is kept so that stopAll can destroy them all before the server closes.
 */
package tech.dorverel.npv.npv_ui

import android.content.Intent
import app.tunnel.StatusEvent
import java.io.File
import java.net.InetAddress
import npvd.Npvd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** Waits for the service's state to become state and returns it. */
fun awaitState(state: String, until: (StatusEvent) -> Boolean = { true }): StatusEvent {
    // Polls every 20 ms for up to 15 s; until lets a caller wait for a later event in the same
    // state, such as new byte counts or a new session id.
    val deadline = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < deadline) {
        val current = NpvVpnService.currentState
        if (current.state == state && until(current)) return current
        Thread.sleep(20)
    }
    // The failure names the last state and message seen, which shows where the tunnel stopped.
    throw AssertionError("No $state state; last ${NpvVpnService.currentState.state}: ${NpvVpnService.currentState.message}")
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VpnHostShadow::class, VpnBuilderShadow::class])
class TunnelTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * A 300 ms server heartbeat lets an acknowledgement arrive within a test.
     */
    private val npvd = Npvd(File("stubs/npvd/certs"), heartbeatInterval = "300ms")
    private val services = mutableListOf<ServiceController<NpvVpnService>>()

    /**
     * intervals is appended inside the config's JSON object, hence its leading comma; the 300 ms
     * backoff keeps reconnects quick.
     */
    private fun start(intervals: String = """, "reconnect_initial_backoff": "300ms", "rekey_interval": "0s""""): NpvVpnService {
        val config = npvd.writeRuntimeConfig(folder.root, intervals)
        val intent = Intent(RuntimeEnvironment.getApplication(), NpvVpnService::class.java)
            .setAction(NpvVpnService.ACTION_START).putExtra(NpvVpnService.EXTRA_RUNTIME_CONFIG_PATH, config.path)
        return Robolectric.buildService(NpvVpnService::class.java, intent).create().startCommand(0, 1).also { services += it }.get()
    }

    @After
    fun stopAll() {
        services.forEach { it.destroy() }
        npvd.close()
    }

    @Test
    fun connectsCarriesPacketsBothWaysAndStops() {
        start()
        val connected = awaitState("connected")
        assertTrue(connected.sessionId!!.startsWith("npvd-1-"))

        val reply = VpnDevice.ping()
        // Type 0 is an ICMP echo reply, and its source and destination are swapped from the
        // request.
        assertEquals(0, reply[20].toInt())
        assertEquals(Npvd.SERVER_IPV4, InetAddress.getByAddress(reply.copyOfRange(12, 16)).hostAddress)
        assertEquals(Npvd.CLIENT_IPV4, InetAddress.getByAddress(reply.copyOfRange(16, 20)).hostAddress)
        // 36 bytes each way is exactly the one ping and its reply.
        awaitState("connected") { it.txBytes == 36L && it.rxBytes == 36L }
        while (npvd.heartbeatsAcked.get() < 1) Thread.sleep(20)
        // After a heartbeat round trip the session id is unchanged, so heartbeats keep the session
        // rather than open a new one.
        awaitState("connected") { it.sessionId == connected.sessionId }

        services[0].withIntent(Intent().setAction(NpvVpnService.ACTION_STOP)).startCommand(0, 2)
        // The stop command has finished by the time startCommand returns, so the state is already
        // idle.
        assertEquals("idle", NpvVpnService.currentState.state)
        assertTrue(shadowOf(services[0].get()).isStoppedBySelf)
    }

    @Test
    fun serverErrorOrDroppedConnectionReconnectsWithANewSession() {
        npvd.openResponseType = "error"
        start()
        // Every session open is answered with an error, so the service keeps retrying in the
        // reconnecting state.
        awaitState("reconnecting") { it.message!!.startsWith("Server rejected Android session") }
        // Each rejected attempt closes its control connection, so the server is left holding none of them.
        while (npvd.sessionsOpened.get() < 3) Thread.sleep(20)
        val deadline = System.currentTimeMillis() + 5_000
        while (npvd.openConnections > 1 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue("${npvd.openConnections} control connections left open", npvd.openConnections <= 1)
        npvd.openResponseType = "session_open_response"
        val first = awaitState("connected")
        // Dropping the links forces a reconnect, and the new connection gets a new session id.
        npvd.dropConnections()
        awaitState("reconnecting")
        val second = awaitState("connected")
        assertNotEquals(first.sessionId, second.sessionId)
    }

    @Test
    fun rekeyIntervalOpensANewSessionAfterTheInitialBackoffEachTime() {
        start(""", "rekey_interval": "500ms", "reconnect_initial_backoff": "300ms"""")
        var sessionId = awaitState("connected").sessionId
        repeat(4) {
            val since = System.currentTimeMillis()
            sessionId = awaitState("connected") { it.sessionId != sessionId }.sessionId
            // 500 ms to the rekey and 300 ms of backoff; a backoff doubling on each rekey needs 2.9 s by the fourth.
            val took = System.currentTimeMillis() - since
            assertTrue("rekey ${it + 1} took $took ms", took < 2_000)
        }
    }

    @Test
    fun unexpectedSessionReplyOrMissingKeysEndTheRunnerWithAnError() {
        npvd.openResponseType = "welcome"
        val service = start()
        // An unknown reply type ends the runner with an error instead of a retry.
        assertEquals("Unexpected control response: welcome", awaitState("error").message)
        npvd.openResponseType = "session_open_response"
        npvd.sendKeys = false
        val second = start()
        assertTrue(awaitState("error").message!!.startsWith("Server did not provide session_key_hex."))
        // The pause leaves time for any retry: two sessions in total shows neither failure was
        // retried, and both runners are gone.
        Thread.sleep(500)
        assertNull(service.tunnelRunner)
        assertNull(second.tunnelRunner)
        assertEquals(2, npvd.sessionsOpened.get())
        assertEquals("error", NpvVpnService.currentState.state)
    }
}
