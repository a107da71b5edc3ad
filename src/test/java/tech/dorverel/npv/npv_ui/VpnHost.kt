/*
 * Supplies under Robolectric the VPN pieces a device would provide: socket protection and a
 * working interface. VpnBuilderShadow.establish joins two ends of a loopback TCP connection. The
 * accepted end goes to the service as its interface descriptor, and the other end is stored in
 * VpnDevice.channel. Bytes written by VpnDevice thus reach the service as packets read from the
 * interface, and the service's writes come back to VpnDevice.ping.
 */
package tech.dorverel.npv.npv_ui

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import npvd.Npvd
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService

/** The device's part that Robolectric lacks: protecting the transport's UDP socket. */
@Implements(VpnService::class)
class VpnHostShadow : ShadowVpnService() {
    @Implementation
    fun protect(socket: DatagramSocket): Boolean = true
}

/**
 * The VPN interface: establish() hands the app one end of a local byte channel, whose other end,
 * VpnDevice, plays the device's apps. The String overloads go to the InetAddress ones.
 */
@Implements(VpnService.Builder::class)
class VpnBuilderShadow {
    @RealObject
    lateinit var real: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefix: Int): VpnService.Builder = real.addAddress(InetAddress.getByName(address), prefix)

    @Implementation
    fun addRoute(address: String, prefix: Int): VpnService.Builder = real.addRoute(InetAddress.getByName(address), prefix)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun establish(): ParcelFileDescriptor {
        // Port 0 takes a free loopback port; the listener is closed once its one connection is
        // accepted.
        val listener = ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        VpnDevice.channel = SocketChannel.open(listener.localAddress)
        val tun = listener.accept()
        listener.close()
        // The descriptor is read from the channel's private fd field, so the accepted socket
        // itself becomes the interface's descriptor.
        val fd = tun.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(tun) as FileDescriptor
        return object : ParcelFileDescriptor(fd) {
            /**
             * Input is shut first so that reads on this end see end of stream; then the channel
             * and the wrapper are closed, with failures from the first and last steps ignored.
             */
            override fun close() {
                runCatching { tun.shutdownInput() }
                tun.close()
                runCatching { super.close() }
            }
        }
    }
}

object VpnDevice {
    @Volatile
    var channel: SocketChannel? = null

    /** Sends an ICMP echo request from the assigned address to the server's and returns what comes back. */
    fun ping(): ByteArray {
        // A 20-byte IPv4 header (0x45 is version 4 with five words): total length 36, TTL 64 and
        // protocol 1 for ICMP. Then an 8-byte ICMP header with type 8, echo request, and the
        // payload from byte 28.
        val request = ByteArray(36)
        request[0] = 0x45
        request[3] = 36
        request[8] = 64
        request[9] = 1
        InetAddress.getByName(Npvd.CLIENT_IPV4).address.copyInto(request, 12)
        InetAddress.getByName(Npvd.SERVER_IPV4).address.copyInto(request, 16)
        request[20] = 8
        "npv-ping".toByteArray().copyInto(request, 28)
        val device = channel!!
        device.write(ByteBuffer.wrap(request))
        val input = device.socket().apply { soTimeout = 10_000 }.getInputStream()
        // The reply is read as exactly as many bytes as were sent, waiting up to 10 s.
        return input.readNBytes(request.size)
    }
}
