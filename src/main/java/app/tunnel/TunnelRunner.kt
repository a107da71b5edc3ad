/*
 * Runs a VPN client session by session. Each attempt parses the server address, builds a
 * mutual-TLS context from the configured certificate, key and CA files, opens a protected control
 * connection, asks for a session with one framed JSON request, and uses the reply to configure the
 * VpnService interface and a UDP transport. runWithReconnect repeats openTunnel: a
 * HandshakeException ends it for good, and other failures retry with doubling backoff. A published
 * TunnelSession is shared under lock with closeActiveSession, which closes its sockets and tun
 * descriptor to unblock the two daemon pump threads. While a session lives, the calling thread
 * polls pump errors, rekeys by throwing after a deadline, sends signed heartbeats after idle
 * periods and reports StatusEvent snapshots to statusSink.
 */
package app.tunnel

import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Base64
import errors.ControlSessionException
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyFactory
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import platform.NetworkConfigurator
import tech.dorverel.npv.npv_ui.NpvVpnService
import vpn.control.ControlUtils

/**
 * vpnService supplies protect and the interface Builder. statusSink is invoked by runWithReconnect
 * and openTunnel, never by the forwarding threads.
 */
class TunnelRunner(
        val vpnService: NpvVpnService,
        val config: VpnConfig,
        val statusSink: SnapshotHandler
) {
    /**
     * Checked between steps by both loops. Once it is true, runWithReconnect stops retrying, and
     * openTunnel's poll loop exits at its next check.
     */
    val stopped = AtomicBoolean(false)
    val lock = Any()
    /**
     * Set by openTunnel only after the session is fully built, and cleared only by
     * closeActiveSession. Whether it is null tells the catch blocks if the failing attempt got as
     * far as publishing.
     */
    var activeSession: TunnelSession? = null

    /**
     * Takes the session out under the lock so only one caller gets it. The compareAndSet makes the
     * close calls run at most once even if the session's own stop path races with this.
     */
    fun closeActiveSession() {
        // The lock is held only for the swap, not while closing, so a slow close never holds up
        // openTunnel publishing or the catch blocks reading activeSession.
        val session =
                synchronized(lock) {
                    val current = activeSession
                    activeSession = null
                    current
                }
        // Closing the sockets and the tun descriptor unblocks the forwarding threads and any
        // pending control read, so they fail and exit.
        if (session != null && session.stopped.compareAndSet(false, true)) {
            // Each close is wrapped on its own, so one that throws does not skip the others.
            runCatching { session.udpTransport.socket.close() }
            runCatching { session.controlSocket.close() }
            runCatching { session.tunFd.close() }
        }
    }

    /**
     * Keeps opening tunnels until stopped. A HandshakeException ends the loop for good. Any other
     * Throwable, including the rekey ControlSessionException, sleeps for the backoff and retries.
     */
    fun runWithReconnect() {
        // first picks "starting" for the very first attempt and "reconnecting" for every later
        // one.
        var first = true
        // backoffMs carries over from one failed attempt to the next and returns to the initial
        // value after a clean return.
        var backoffMs = config.reconnectInitialBackoffMs
        while (!stopped.get()) {
            statusSink.invoke(
                    StatusEvent(
                            if (first) "starting" else "reconnecting",
                            "Connecting to secure tunnel..."
                    )
            )
            first = false
            try {
                // openTunnel runs the whole session on this thread and returns normally only after
                // its loop has seen stopped set.
                openTunnel()
                if (stopped.get()) break
                backoffMs = config.reconnectInitialBackoffMs
                statusSink.invoke(
                        StatusEvent("reconnecting", "Connection interrupted. Restoring tunnel...")
                )
            } catch (error: HandshakeException) {
                // Handshake failures are fatal and end the reconnect loop.
                closeActiveSession()
                statusSink.invoke(StatusEvent("error", error.message))
                // Returning here skips the final "idle" event, so "error" is the last status this
                // run reports.
                return
            } catch (error: Throwable) {
                // A session that got connected ends the run of failures, so the backoff starts over.
                if (synchronized(lock) { activeSession } != null) backoffMs = config.reconnectInitialBackoffMs
                // This call comes after the check above because it clears activeSession.
                closeActiveSession()
                // A stop noticed after a failure leaves without a "reconnecting" event. The code
                // after the loop then closes and reports "idle".
                if (stopped.get()) break
                statusSink.invoke(
                        StatusEvent(
                                "reconnecting",
                                error.message ?: "Tunnel connection was interrupted."
                        )
                )
                // With an initial backoff of 0, doubling keeps it 0, so retries run back to back.
                if (backoffMs > 0 && !stopped.get()) {
                    try {
                        // The sleep is not cut short by stopped. A stop during it is seen when the
                        // loop condition runs again.
                        Thread.sleep(backoffMs)
                    } catch (e: InterruptedException) {
                        // Restores the interrupt flag that sleep cleared, so callers higher up can
                        // still see it.
                        Thread.currentThread().interrupt()
                    }
                }
                // The delay doubles up to the max. For example, 500 ms becomes 1000, then 2000,
                // and so on until it reaches reconnectMaxBackoffMs.
                backoffMs = minOf(backoffMs * 2, config.reconnectMaxBackoffMs)
            }
        }
        // This covers a stop that arrives between attempts. closeActiveSession does nothing when
        // no session is published.
        closeActiveSession()
        statusSink.invoke(StatusEvent("idle", null))
    }

    /**
     * Builds, runs and tears down one session on the calling thread. It returns only after stopped
     * is set and throws on every other ending. The error's type decides whether runWithReconnect
     * retries.
     */
    fun openTunnel() {
        // The wall-clock start feeds both the connectedAt stamp and the rekey deadline.
        val sessionStarted = System.currentTimeMillis()
        val serverAddress = config.serverAddress
        // An IPv6 address needs brackets, as in "[::1]:443", giving host "::1" and port 443.
        // Otherwise the last colon splits, as in "vpn.example:8443". A non-numeric port throws
        // NumberFormatException, which leads to a retry.
        val endpoint =
                if (serverAddress.startsWith("[")) {
                    val closing = serverAddress.indexOf(']')
                    // For "[::1]:443", closing is 4, index 5 holds ':' and 6 <= 9, so every check
                    // passes. "[::1]" fails because no character follows the bracket. A failed
                    // require throws IllegalArgumentException, which the reconnect loop retries.
                    require(
                            closing > 0 &&
                                    closing + 2 <= serverAddress.length &&
                                    serverAddress[closing + 1] == ':'
                    ) { "server_address must be in [host]:port format for IPv6" }
                    HostPort(
                            serverAddress.substring(1, closing),
                            serverAddress.substring(closing + 2).toInt()
                    )
                } else {
                    val colon = serverAddress.lastIndexOf(':')
                    // colon > 0 rejects an empty host, as in ":443", and the upper bound rejects
                    // an empty port, as in "host:".
                    require(colon > 0 && colon < serverAddress.length - 1) {
                        "server_address must be in host:port format"
                    }
                    HostPort(
                            serverAddress.substring(0, colon),
                            serverAddress.substring(colon + 1).toInt()
                    )
                }
        val serverHost = endpoint.host
        val serverPort = endpoint.port
        val clientCerts = loadCertificates(config.certFile)
        // An empty certificate list becomes an error that names the file. Like any error other
        // than HandshakeException, it is retried by the reconnect loop.
        require(clientCerts.isNotEmpty()) { "Client certificate is missing: ${config.certFile}" }
        val caCerts = loadCertificates(config.caCertFile)
        require(caCerts.isNotEmpty()) { "CA certificate is missing: ${config.caCertFile}" }

        val privateKey: PrivateKey =
                run {
                    // Drops the PEM header and footer lines and base64-decodes the body into
                    // PKCS#8 DER.
                    val der =
                            File(config.keyFile)
                                    .readText()
                                    .lineSequence()
                                    .filterNot(PemHeaderPredicate())
                                    .joinToString("")
                                    .trim()
                                    .let { Base64.decode(it, Base64.DEFAULT) }
                    // PKCS#8 keys that are not RSA are read as EC keys.
                    try {
                        KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(der))
                    } catch (e: Exception) {
                        // Bytes that are neither an RSA nor an EC key make this second call throw,
                        // so the attempt fails before any socket is opened.
                        KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(der))
                    }
                }

        // The empty password here must match the one given to keyManagerFactory.init, or the key
        // cannot be recovered.
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            // load(null) creates an empty in-memory store. A KeyStore must be loaded before
            // entries can be set.
            load(null)
            // The whole chain from the certificate file is attached to the key, in file order,
            // under the single alias "client".
            setKeyEntry("client", privateKey, CharArray(0), clientCerts.toTypedArray())
        }
        val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagerFactory.init(keyStore, CharArray(0))

        // Only the configured CA certificates are trusted, so the server chain must end at one of
        // them. Each entry gets its own alias, so no CA replaces another.
        val trustStore =
                KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                    load(null)
                    caCerts.forEachIndexed { index, cert ->
                        setCertificateEntry("ca-$index", cert)
                    }
                }
        val trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustFactory.init(trustStore)
        // The context pairs the client key manager with trust managers that hold only the
        // configured CAs. The protocol version is pinned later on the socket.
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(keyManagerFactory.keyManagers, trustFactory.trustManagers, SecureRandom())

        val plainSocket =
                Socket().apply {
                    // Turning off Nagle's algorithm sends small control frames such as heartbeats
                    // at once.
                    tcpNoDelay = true
                    // protect has to run before connect so the control connection bypasses the
                    // tunnel it is setting up. If it fails, the socket is closed before throwing.
                    if (!vpnService.protect(this)) {
                        close()
                        throw HandshakeException(
                                "Failed to protect Android control socket from the VPN tunnel."
                        )
                    }
                    // InetSocketAddress resolves serverHost here, and connect waits at most 10 000
                    // ms for the TCP connection.
                    connect(InetSocketAddress(serverHost, serverPort), 10_000)
                }
        // Until the session is published, closeActiveSession cannot reach what this attempt has
        // opened, so a failure before then closes the control socket and the tun descriptor here.
        var tunFd: ParcelFileDescriptor? = null
        try {
            // autoClose is true, so closing the TLS socket also closes plainSocket. serverName is used
            // for SNI and, through the "HTTPS" identification algorithm, for hostname checks against
            // the server certificate.
            val tlsSocket =
                    (sslContext.socketFactory.createSocket(
                                    plainSocket,
                                    config.serverName,
                                    serverPort,
                                    true
                            ) as SSLSocket)
                            .apply {
                                useClientMode = true
                                // TLS 1.3 is there from API 29. Enabling it on older devices throws,
                                // so they end the loop with this error instead of retrying forever.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                    throw HandshakeException("The secure tunnel needs TLS 1.3, which needs Android 10 or later.")
                                }
                                // With only TLS 1.3 enabled, a server that supports only older
                                // versions fails the handshake.
                                enabledProtocols = arrayOf("TLSv1.3")
                                val params = sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                                // ALPN is set only on API 29 and above, where TLS 1.3 is too.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    params.applicationProtocols = arrayOf("npv-control/1")
                                }
                                // sslParameters returns a copy, so the modified params must be
                                // assigned back to take effect.
                                sslParameters = params
                                // The handshake runs now, so certificate, hostname or ALPN
                                // failures show up here rather than at the first frame write.
                                // Those SSL exceptions are not HandshakeException, so they lead to
                                // a retry.
                                startHandshake()
                            }
            val input = DataInputStream(BufferedInputStream(tlsSocket.inputStream))
            // The buffered streams hold each frame until flush, which is why every write below is
            // followed by one.
            val output = DataOutputStream(BufferedOutputStream(tlsSocket.outputStream))
            // The UDP transport later connects to this already resolved address, so it reaches the
            // same server as the control channel without resolving the name again.
            val serverInetAddress = plainSocket.inetAddress

            // 32 random bytes, sent as 64 hex characters.
            val nonce = ByteArray(32).also { SecureRandom().nextBytes(it) }
            // requested_mtu is only a request. The interface uses the session_mtu from the reply.
            val openPayload =
                    JSONObject()
                            .put("version", "1.0.0-android")
                            .put("hostname", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
                            .put("platform", "android")
                            .put(
                                    "architecture",
                                    Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown"
                            )
                            .put("tunnel_driver", "android-vpnservice")
                            .put("requires_privileges", false)
                            .put("requested_mtu", config.requestedMtu)
                            .put("capabilities", JSONArray(listOf("tun", "udp-transport", "vpnservice")))
                            .put("client_nonce", ControlUtils.toHex(nonce))

            // The session exchange is strictly one request frame followed by one reply frame on
            // the control stream.
            ControlUtils.writeFrame(output, "session_open_request", openPayload)
            output.flush()
            val openResponse = ControlUtils.readFrame(input)
            // A server "error" frame is retried through the reconnect loop. Any other unexpected frame
            // type is fatal.
            if (openResponse.type == "error") {
                throw ControlSessionException(
                        "Server rejected Android session: ${openResponse.payload.optString("code")}: ${openResponse.payload.optString("message")}",
                        null
                )
            }
            if (openResponse.type != "session_open_response") {
                throw HandshakeException(
                        "Unexpected control response: ${openResponse.type}"
                )
            }

            val payload = openResponse.payload
            // getString throws JSONException when a required field is missing, which leads to a retry.
            // optString returns "" for missing optional fields, so takeUnless maps them to null.
            val sessionId = payload.getString("session_id")
            val assignedIPv4 = payload.getString("assigned_ipv4")
            val serverIPv4 = payload.getString("server_ipv4")
            val assignedIPv6 = payload.optString("assigned_ipv6").takeUnless { it.isBlank() }
            val serverIPv6 = payload.optString("server_ipv6").takeUnless { it.isBlank() }
            // The "20s" default applies only when the key is absent. An explicit blank value falls
            // back to config.heartbeatIntervalMs below.
            val heartbeatInterval = payload.optString("heartbeat_interval", "20s")
            // The fallback is used when session_mtu is missing or not a number.
            val sessionMtu = payload.optInt("session_mtu", 1380)
            val dnsServers = ControlUtils.parseStringList(payload.optJSONArray("dns_servers"))
            val searchDomains = ControlUtils.parseStringList(payload.optJSONArray("search_domains"))
            val defaultRouteIPv4 = payload.optBoolean("default_route_ipv4", false)
            val defaultRouteIPv6 = payload.optBoolean("default_route_ipv6", false)
            val additionalRoutes = ControlUtils.parseStringList(payload.optJSONArray("additional_routes"))
            val transportPort = payload.optInt("transport_port", 0)
            val sessionKeyHex = payload.optString("session_key_hex").takeUnless { it.isBlank() }
            val transportTxKeyHex = payload.optString("transport_tx_key_hex").takeUnless { it.isBlank() }
            val transportRxKeyHex = payload.optString("transport_rx_key_hex").takeUnless { it.isBlank() }
            val response =
                    OpenSessionResponse(
                            sessionId,
                            assignedIPv4,
                            serverIPv4,
                            assignedIPv6,
                            serverIPv6,
                            heartbeatInterval,
                            sessionMtu,
                            dnsServers,
                            searchDomains,
                            defaultRouteIPv4,
                            defaultRouteIPv6,
                            additionalRoutes,
                            transportPort,
                            sessionKeyHex,
                            transportTxKeyHex,
                            transportRxKeyHex
                    )
            // All three keys are decoded before the VpnService builder runs, so a decode failure
            // ends the attempt before a tun interface exists.
            val sessionKey = OpenSessionResponse.decodeHexKey(sessionKeyHex, "session_key_hex")
            val txKey = OpenSessionResponse.decodeHexKey(transportTxKeyHex, "transport_tx_key_hex")
            val rxKey = OpenSessionResponse.decodeHexKey(transportRxKeyHex, "transport_rx_key_hex")
            var heartbeatMs = config.heartbeatIntervalMs
            // "20s" gives 20000 ms and "5m" gives 300000 ms. Anything that does not match keeps
            // config.heartbeatIntervalMs.
            if (heartbeatInterval.isNotBlank()) {
                // Accepts durations such as "500ms", "20s", "5m" or "1h".
                val match = Regex("^(\\d+)(ms|s|m|h)$").matchEntire(heartbeatInterval.trim())
                if (match != null) {
                    // toLongOrNull rejects digit strings too long for a Long instead of throwing.
                    val amount = match.groupValues[1].toLongOrNull()
                    if (amount != null) {
                        // Only the four units in the regex can reach this when.
                        when (match.groupValues[2]) {
                            "ms" -> heartbeatMs = amount
                            "s" -> heartbeatMs = 1000L * amount
                            "m" -> heartbeatMs = 60_000L * amount
                            "h" -> heartbeatMs = 3_600_000L * amount
                        }
                    }
                }
            }

            // setSession gives the connection the name the system shows in its VPN settings.
            val builder =
                    vpnService.Builder()
                            .setSession("DorveRel Connect")
                            .setMtu(response.sessionMtu)

            // Each address is added as a single host, with /32 for IPv4 and /128 for IPv6.
            InetAddress.getByName(response.assignedIPv4)?.let {
                // The server's assigned_ipv4 is given the /32 branch, and only a non-IPv4 value
                // falls to /128.
                builder.addAddress(it, if (it is Inet4Address) 32 else 128)
            }
            response.assignedIPv6?.takeIf { it.isNotBlank() }?.let {
                InetAddress.getByName(it)?.let { address ->
                    builder.addAddress(address, if (address is Inet6Address) 128 else 32)
                }
            }
            // A /0 route sends all traffic of that address family into the tunnel. With neither
            // flag set, only additionalRoutes go through it.
            if (response.defaultRouteIPv4) builder.addRoute("0.0.0.0", 0)
            if (response.defaultRouteIPv6) builder.addRoute("::", 0)
            response.additionalRoutes.forEach { route ->
                val parts = route.split('/')
                require(parts.size == 2) { "Invalid route prefix: $route" }
                builder.addRoute(parts[0], parts[1].toInt())
            }
            response.dnsServers.forEach { builder.addDnsServer(it) }
            // DNS servers are added on every API level, but search domains and NetworkConfigurator
            // are applied only on API 29 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                response.searchDomains.forEach { domain ->
                    if (domain.isNotBlank()) {
                        builder.addSearchDomain(domain)
                    }
                }
                NetworkConfigurator.configure(builder)
            }
            // establish returns null when the VPN is not prepared or was revoked. That case is treated
            // as fatal.
            tunFd =
                    builder.establish()
                            ?: throw HandshakeException("Android VpnService failed to establish a tunnel interface.")

            val transportSocket =
                    DatagramSocket(null).apply {
                        // The socket was created unbound so that reuseAddress could be set first.
                        // bind(null) then picks an ephemeral local address and port.
                        reuseAddress = false
                        bind(null)
                        // protect runs before connect, so the transport's packets leave outside
                        // the tunnel that was just established.
                        if (!vpnService.protect(this)) {
                            close()
                            throw HandshakeException(
                                    "Failed to protect Android UDP transport socket from the VPN tunnel."
                            )
                        }
                        // Connecting restricts the socket to datagrams from the server's address and
                        // transport port.
                        connect(InetSocketAddress(serverInetAddress, response.transportPort))
                    }
            // From here on the datagram socket is reached through transport, and
            // closeActiveSession closes it as udpTransport.socket.
            val transport = UdpTransport(transportSocket, response.sessionId, txKey, rxKey)
            // connectedAt records when the attempt started, not when the handshake ended. It is
            // formatted in UTC with Locale.US so the digits are ASCII.
            val connectedAt =
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                        timeZone = TimeZone.getTimeZone("UTC")
                    }.format(Date(sessionStarted))
            // The session is built only after establish and the UDP socket have succeeded, so
            // everything closeActiveSession closes exists by the time it is published.
            val session =
                    TunnelSession(
                            tlsSocket,
                            input,
                            output,
                            tunFd,
                            transport,
                            sessionKey,
                            response,
                            connectedAt,
                            TimeUnit.NANOSECONDS.toMillis(System.nanoTime())
                    )
            // The session is published under the lock before the threads start, so a concurrent
            // closeActiveSession can tear it down.
            synchronized(lock) { activeSession = session }
            // The first "connected" event reports zero bytes because no pump has started yet.
            statusSink.invoke(
                    StatusEvent(
                            "connected",
                            "Traffic is protected.",
                            response.sessionId,
                            connectedAt,
                            0,
                            0
                    )
            )

            // Both forwarding threads report failures here. The first error taken from the queue is
            // rethrown and ends this session.
            val errors = LinkedBlockingQueue<Throwable>()
            // Both streams wrap tunFd's single descriptor and are never closed on their own. Their
            // lifetime is that of tunFd.
            val tunInput = FileInputStream(tunFd.fileDescriptor)
            val tunOutput = FileOutputStream(tunFd.fileDescriptor)
            // Daemon threads do not keep the process alive. The two pumps differ only in the
            // stream passed and the final argument, 0 here and 1 below.
            thread(isDaemon = true, name = "npv-android-tun-to-udp") {
                try {
                    TunnelPump(session, tunInput, errors, 0).invoke()
                } catch (error: Throwable) {
                    // offer never blocks on this unbounded queue, so a failing pump thread ends at
                    // once.
                    errors.offer(error)
                }
            }
            thread(isDaemon = true, name = "npv-android-udp-to-tun") {
                try {
                    TunnelPump(session, tunOutput, errors, 1).invoke()
                } catch (error: Throwable) {
                    errors.offer(error)
                }
            }

            // A non-positive interval turns rekeying off. Otherwise, once the deadline passes,
            // throwing ControlSessionException makes the reconnect loop build a fresh session.
            val rekeyAt =
                    if (config.rekeyIntervalMs > 0) sessionStarted + config.rekeyIntervalMs else Long.MAX_VALUE
            // The counter starts at 1 for each session, so values start over after every
            // reconnect. Each binding covers both the session id and the counter.
            var counter = 1L
            while (!stopped.get()) {
                // The 200 ms poll also sets how often status is refreshed and how quickly stop is
                // noticed.
                val loopError = errors.poll(200, TimeUnit.MILLISECONDS)
                // The pump's own Throwable is rethrown with its type unchanged, so a
                // HandshakeException from a pump is fatal and anything else is retried.
                if (loopError != null) throw loopError
                val now = System.currentTimeMillis()
                // With rekeyIntervalMs 3 600 000, a session started at T throws at the first check
                // at or after T + 3 600 000, which comes within about 200 ms of the deadline.
                if (now >= rekeyAt) throw ControlSessionException("Rekeying Android VPN session...", null)
                // A heartbeat is sent only after heartbeatMs with no recorded activity, timed on the
                // monotonic clock so that a change of the wall clock does not stop or hurry it.
                if (TimeUnit.NANOSECONDS.toMillis(System.nanoTime()) - session.lastActivityMonotonicMs.get() < heartbeatMs) {
                    // While activity is recent, this branch only refreshes the status with the
                    // live byte counters, about every 200 ms.
                    statusSink.invoke(
                            StatusEvent(
                                    "connected",
                                    "Traffic is protected.",
                                    session.openSession.sessionId,
                                    session.connectedAt,
                                    session.txBytes.get(),
                                    session.rxBytes.get()
                            )
                    )
                    continue
                }
                // The read timeout is twice the heartbeat interval, clamped to the Int range. For
                // example, 20000 ms gives 40000. A heartbeatMs of 0 gives 0, which means no timeout.
                session.controlSocket.soTimeout = minOf(heartbeatMs * 2, Int.MAX_VALUE.toLong()).toInt()
                // The binding signs the session id and counter with the "client" label. The ack is
                // checked below against the same inputs with "server", so the two directions give
                // different digests for the same counter.
                val heartbeat =
                        JSONObject()
                                .put("counter", counter)
                                .put(
                                        "sent_at",
                                        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                                            timeZone = TimeZone.getTimeZone("UTC")
                                        }.format(Date())
                                )
                                .put(
                                        "binding",
                                        ControlUtils.signHexDigest(session.sessionKey, session.openSession.sessionId, counter, "client")
                                )
                // Nothing else is written on the control stream during the session, so the next
                // frame read is taken as this heartbeat's reply.
                ControlUtils.writeFrame(session.controlOutput, "heartbeat", heartbeat)
                session.controlOutput.flush()
                // readFrame can throw SocketTimeoutException once the soTimeout above has passed.
                // That is not a HandshakeException, so it leads to a reconnect.
                val ack = ControlUtils.readFrame(session.controlInput)
                // As at session open, a server error frame is retried.
                if (ack.type == "error") {
                    throw ControlSessionException(
                            "Server returned heartbeat error: ${ack.payload.optString("code")}: ${ack.payload.optString("message")}",
                            null
                    )
                }
                if (ack.type != "heartbeat_ack") {
                    throw HandshakeException(
                            "Unexpected heartbeat response: ${ack.type}"
                    )
                }
                // The ack must echo the counter that was just sent. A mismatch leads to a reconnect,
                // while a bad MAC below is fatal.
                if (ack.payload.optLong("counter", -1) != counter) {
                    throw ControlSessionException("Heartbeat acknowledgement counter mismatch.", null)
                }
                val expected = ControlUtils.signHexDigest(session.sessionKey, session.openSession.sessionId, counter, "server")
                if (ack.payload.optString("binding") != expected) {
                    throw HandshakeException("Server heartbeat binding MAC mismatch.")
                }
                // A verified ack counts as activity, so the next heartbeat waits another full
                // heartbeatMs.
                session.lastActivityMonotonicMs.set(TimeUnit.NANOSECONDS.toMillis(System.nanoTime()))
                // The counter moves forward only after a verified ack, so each counter value is used
                // for exactly one exchange.
                counter++
                statusSink.invoke(
                        StatusEvent(
                                "connected",
                                "Traffic is protected.",
                                session.openSession.sessionId,
                                session.connectedAt,
                                session.txBytes.get(),
                                session.rxBytes.get()
                        )
                )
            }
        } catch (error: Throwable) {
            // A non-null activeSession means the session owns these resources and
            // closeActiveSession will close them, so they are not closed a second time here.
            if (synchronized(lock) { activeSession } == null) {
                runCatching { plainSocket.close() }
                runCatching { tunFd?.close() }
            }
            // The original error is rethrown unchanged, so runWithReconnect can still tell
            // HandshakeException from other types.
            throw error
        }
    }

    companion object {
        /**
         * Reads every certificate in the file, so a PEM chain is returned in file order.
         */
        fun loadCertificates(path: String): List<Certificate> {
            // generateCertificates reads X.509 certificates, PEM or DER, until the stream ends.
            // use closes the file even when parsing throws.
            val factory = CertificateFactory.getInstance("X.509")
            return FileInputStream(File(path)).use { stream ->
                factory.generateCertificates(stream).toList()
            }
        }
    }
}
