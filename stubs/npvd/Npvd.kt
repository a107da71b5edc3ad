// Stand-in for the npvd server (not in this repository), for tests and the start example: the
// control protocol over TLS 1.3 with client certificates, fresh keys per session, signed heartbeat
// acks, and the UDP transport, on which it answers pings to its own tunnel address. Loopback only.
package npvd

import app.tunnel.ReplayException
import app.tunnel.UdpTransport
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.security.KeyFactory
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import vpn.control.ControlUtils

class Npvd(private val certDir: File, port: Int = 0, private val heartbeatInterval: String = "20s") : Closeable {
    companion object {
        /** The stand-in's own tunnel address and the one it assigns (documentation range). */
        const val SERVER_IPV4 = "192.0.2.1"
        const val CLIENT_IPV4 = "192.0.2.2"
    }

    val sessionsOpened = AtomicInteger()
    val heartbeatsAcked = AtomicInteger()

    /** Misbehaviour a test may ask for: another reply type to session open, or no keys in it. */
    @Volatile var openResponseType = "session_open_response"
    @Volatile var sendKeys = true

    private val random = SecureRandom()
    private val controls = CopyOnWriteArrayList<Socket>()
    private val server: SSLServerSocket = sslContext().serverSocketFactory
        .createServerSocket(port, 16, InetAddress.getLoopbackAddress()) as SSLServerSocket
    val port: Int get() = server.localPort

    /** Control connections the server still holds open. */
    val openConnections: Int get() = controls.size

    init {
        server.needClientAuth = true
        server.enabledProtocols = arrayOf("TLSv1.3")
        thread(isDaemon = true, name = "npvd-accept") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() as SSLSocket }.getOrNull() ?: break
                controls += socket
                thread(isDaemon = true, name = "npvd-control") { runCatching { serve(socket) }; close(socket) }
            }
        }
    }

    /** Writes a runtime config for this server into dir, as the app's screens would. */
    fun writeRuntimeConfig(dir: File, intervals: String = ""): File = File(dir, "npv-runtime.json").apply {
        writeText(
            """{"server_address": "${InetAddress.getLoopbackAddress().hostAddress}:$port", "server_name": "localhost",
            "ca_cert_file": "${File(certDir, "ca.pem").absolutePath}", "cert_file": "${File(certDir, "client.pem").absolutePath}",
            "key_file": "${File(certDir, "client.key").absolutePath}" $intervals}""",
        )
    }

    /** Drops every control connection, as a server restart or a network break would. */
    fun dropConnections() = controls.forEach { close(it) }

    override fun close() {
        server.close()
        dropConnections()
    }

    private fun close(socket: Socket) {
        controls -= socket
        runCatching { socket.close() }
    }

    private fun sslContext(): SSLContext {
        val certs = CertificateFactory.getInstance("X.509")
        fun pem(name: String) = File(certDir, name).inputStream().use { certs.generateCertificate(it) }
        val der = Base64.getMimeDecoder().decode(File(certDir, "server.key").readLines().filterNot { it.startsWith("-----") }.joinToString(""))
        val keys = KeyStore.getInstance("PKCS12").apply {
            load(null)
            setKeyEntry("server", KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(der)), CharArray(0), arrayOf(pem("server.pem")))
        }
        val trust = KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("ca", pem("ca.pem")) }
        return SSLContext.getInstance("TLSv1.3").apply {
            init(
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, CharArray(0)) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }.trustManagers,
                random,
            )
        }
    }

    private fun key() = ByteArray(32).also(random::nextBytes)

    private fun serve(socket: SSLSocket) {
        val input = DataInputStream(BufferedInputStream(socket.inputStream))
        val output = DataOutputStream(BufferedOutputStream(socket.outputStream))
        fun send(type: String, payload: JSONObject) = ControlUtils.writeFrame(output, type, payload).also { output.flush() }
        fun refuse(code: String, message: String) = send("error", JSONObject().put("code", code).put("message", message))

        if (ControlUtils.readFrame(input).type != "session_open_request") return refuse("bad_request", "session_open_request expected")
        val sessionId = "npvd-${sessionsOpened.incrementAndGet()}-${ControlUtils.toHex(key()).take(8)}"
        val sessionKey = key()
        val clientTx = key()
        val clientRx = key()
        PeerSocket().use { udp ->
            val response = JSONObject()
                .put("session_id", sessionId).put("assigned_ipv4", CLIENT_IPV4).put("server_ipv4", SERVER_IPV4)
                .put("heartbeat_interval", heartbeatInterval).put("session_mtu", 1380)
                .put("dns_servers", JSONArray(listOf(SERVER_IPV4))).put("search_domains", JSONArray(listOf("npv.test")))
                .put("additional_routes", JSONArray(listOf("192.0.2.0/24"))).put("transport_port", udp.localPort)
            if (sendKeys) {
                response.put("session_key_hex", ControlUtils.toHex(sessionKey))
                    .put("transport_tx_key_hex", ControlUtils.toHex(clientTx))
                    .put("transport_rx_key_hex", ControlUtils.toHex(clientRx))
            }
            send(openResponseType, response)
            // The client's transmit key is this side's receive key.
            val transport = UdpTransport(udp, sessionId, clientRx, clientTx)
            thread(isDaemon = true, name = "npvd-udp") { answerPings(udp, transport) }
            while (true) {
                val frame = ControlUtils.readFrame(input)
                val counter = frame.payload.optLong("counter", -1)
                if (frame.type != "heartbeat") return refuse("unexpected_frame", frame.type)
                if (frame.payload.optString("binding") != ControlUtils.signHexDigest(sessionKey, sessionId, counter, "client")) {
                    return refuse("bad_binding", "Heartbeat binding does not match.")
                }
                send("heartbeat_ack", JSONObject().put("counter", counter).put("binding", ControlUtils.signHexDigest(sessionKey, sessionId, counter, "server")))
                heartbeatsAcked.incrementAndGet()
            }
        }
    }

    private fun answerPings(udp: DatagramSocket, transport: UdpTransport) {
        val buffer = ByteArray(65536)
        while (!udp.isClosed) {
            val length = try {
                transport.receive(buffer)
            } catch (e: ReplayException) {
                continue
            } catch (e: IOException) {
                continue
            }
            val reply = echoReply(buffer.copyOf(length)) ?: continue
            transport.send(reply, reply.size)
        }
    }

    /** The reply to an IPv4 ICMP echo request addressed to SERVER_IPV4, or null for anything else. */
    private fun echoReply(packet: ByteArray): ByteArray? {
        val headerLength = (packet.getOrElse(0) { 0 }.toInt() and 0x0f) * 4
        if (packet.size < headerLength + 8 || packet[0].toInt() shr 4 != 4 || packet[9].toInt() != 1 || packet[headerLength].toInt() != 8) return null
        if (InetAddress.getByAddress(packet.copyOfRange(16, 20)).hostAddress != SERVER_IPV4) return null
        val reply = packet.copyOf()
        packet.copyInto(reply, 12, 16, 20)
        packet.copyInto(reply, 16, 12, 16)
        reply[headerLength] = 0
        checksum(reply, headerLength, reply.size, headerLength + 2)
        checksum(reply, 0, headerLength, 10)
        return reply
    }

    /** Writes the internet checksum of bytes from..until into at, counting that field as zero. */
    private fun checksum(bytes: ByteArray, from: Int, until: Int, at: Int) {
        bytes[at] = 0
        bytes[at + 1] = 0
        var sum = 0L
        for (i in from until until step 2) {
            sum += ((bytes[i].toInt() and 0xff) shl 8) or (if (i + 1 < until) bytes[i + 1].toInt() and 0xff else 0)
        }
        while (sum shr 16 != 0L) sum = (sum and 0xffff) + (sum shr 16)
        bytes[at] = (sum.inv() shr 8).toByte()
        bytes[at + 1] = sum.inv().toByte()
    }

    /** A UDP socket that answers whoever sent to it last: the client's transport address. */
    private class PeerSocket : DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
        @Volatile private var peer: SocketAddress? = null

        override fun receive(packet: DatagramPacket) {
            super.receive(packet)
            peer = packet.socketAddress
        }

        override fun send(packet: DatagramPacket) {
            // DatagramSocket.send delivers to the packet's own address, but this replaces that
            // address with the last sender recorded by receive.
            packet.socketAddress = peer
            super.send(packet)
        }
    }
}
