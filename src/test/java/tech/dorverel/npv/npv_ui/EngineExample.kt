/*
 * Drives a whole start-to-stop session under Robolectric and prints what each channel call
 * answers, for a person to read rather than for assertions. It starts Npvd from the certificate
 * folder and sends startVpn. It then grants consent, starts NpvVpnService with the intent the
 * activity queued, and polls status until the tunnel settles. When connected it pings through
 * VpnDevice; finally it stops the service and then the server.
 */
package tech.dorverel.npv.npv_ui

import android.app.Activity
import app.invocation.MethodCall
import java.io.File
import npvd.Npvd
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The README's start example: the npvd stand-in as the server, Robolectric as Android, and this
 * class in the Flutter engine's place, calling the app's channel as the screens would.
 * -Dnpv.config=PATH gives another runtime config; by default one for the stand-in is written.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VpnHostShadow::class, VpnBuilderShadow::class])
class EngineExample {
    @Test
    fun run() {
        val npvd = Npvd(File("stubs/npvd/certs"))
        // A blank property counts as unset, so the config written into target for this server is
        // used.
        val config = System.getProperty("npv.config")?.takeIf { it.isNotBlank() }
            ?: npvd.writeRuntimeConfig(File("target")).path
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // startVpn gets no answer until consent is given, hence the placeholder when neither a map
        // nor any answer was recorded.
        fun call(method: String, arguments: Map<String, Any>? = null, quiet: Boolean = false) = Answers().also {
            activity.vpnChannel.invokeMethod(MethodCall(method, arguments), it)
            if (!quiet) println("$method -> " + ((it.value as? Map<*, *>) ?: it.all.ifEmpty { listOf("(answered once consent is given)") }))
        }

        call("startVpn", mapOf("runtimeConfigPath" to config))
        // Android asks for VPN consent; the user grants it, and Android starts the service.
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        // The intent is the one the activity queued once the consent result arrived.
        val service = Robolectric.buildService(NpvVpnService::class.java, shadowOf(activity).nextStartedService)
            .create().startCommand(0, 1)
        // Polls every 200 ms for up to 30 s until the status is connected or error.
        val deadline = System.currentTimeMillis() + 30_000
        while (call("status", quiet = true).value.let { it as Map<*, *> }["status"] !in listOf("connected", "error") &&
            System.currentTimeMillis() < deadline) {
            Thread.sleep(200)
        }
        call("status")
        if (NpvVpnService.currentState.state == "connected") {
            val reply = VpnDevice.ping()
            // Byte 20 is the ICMP type and bytes 12 to 15 the IPv4 source; masking with 0xff
            // prints each address byte unsigned.
            println("ping reply: ICMP type ${reply[20]} from ${reply.copyOfRange(12, 16).joinToString(".") { (it.toInt() and 0xff).toString() }}")
            Thread.sleep(400)
            call("status")
        }
        call("stopVpn")
        // stopVpn queues an ACTION_STOP intent, which is delivered here to the same service as its
        // second command.
        service.withIntent(shadowOf(activity).nextStartedService).startCommand(0, 2)
        call("status")
        npvd.close()
    }
}
