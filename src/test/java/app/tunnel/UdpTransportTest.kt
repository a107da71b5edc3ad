/*
 * Exercises UdpTransport over two loopback datagram sockets connected to each other, one transport
 * per end, with the same session id and the two keys swapped. Besides real sends, frame builds
 * frames by hand and deliver pushes them raw through the left socket. Each receiver check on
 * length, magic, version, session id, MAC, counter window and buffer size can therefore be hit
 * alone. The order of calls within a test matters, because the receiver's replay state carries
 * over from frame to frame.
 */
package app.tunnel

import errors.ControlSessionException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import vpn.control.ControlUtils

class UdpTransportTest {
    private val keyA = ByteArray(32) { 1 }
    private val keyB = ByteArray(32) { 2 }
    private val left = socket()
    private val right = socket()
    /**
     * The receiver's fourth argument must match the key the sender uses: frames MACed with keyA
     * are the ones the receiver accepts.
     */
    private val sender = UdpTransport(left, "s1", keyA, keyB)
    private val receiver = UdpTransport(right, "s1", keyB, keyA)
    private val buffer = ByteArray(2048)

    init {
        // Connecting both ends lets a DatagramPacket be sent without an address.
        left.connect(right.localSocketAddress)
        right.connect(left.localSocketAddress)
    }

    /**
     * Port 0 takes a free port, and the 5 s timeout makes a missing frame fail the test instead of
     * hanging it.
     */
    private fun socket() = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)).apply { soTimeout = 5000 }

    @After
    fun close() {
        left.close()
        right.close()
    }

    /** A frame as the layout says: magic, version, id length, counter, MAC, id, payload. */
    private fun frame(counter: Long, payload: ByteArray = byteArrayOf(7), id: String = "s1", key: ByteArray = keyA): ByteArray {
        val idBytes = id.toByteArray()
        // The 46 header bytes are 4 magic, 1 version, 1 id length, 8 counter and 32 MAC, followed
        // by the id and the payload, so the default frame is 46 + 2 + 1 = 49 bytes.
        return ByteBuffer.allocate(46 + idBytes.size + payload.size).putInt(0x4E505631).put(1).put(idBytes.size.toByte())
            .putLong(counter).put(ControlUtils.computeFrameMac(key, counter, idBytes, payload)).put(idBytes).put(payload).array()
    }

    private fun deliver(bytes: ByteArray) = left.send(DatagramPacket(bytes, bytes.size))

    private fun accepts(counter: Long) {
        deliver(frame(counter))
        assertEquals(1, receiver.receive(buffer))
    }

    private fun replayed(counter: Long) {
        deliver(frame(counter))
        assertThrows(ReplayException::class.java) { receiver.receive(buffer) }
    }

    private fun rejected(bytes: ByteArray, message: String, into: ByteArray = buffer) {
        deliver(bytes)
        assertEquals(message, assertThrows(ControlSessionException::class.java) { receiver.receive(into) }.message)
    }

    @Test
    fun sendAndReceiveBothWaysWithSwappedKeys() {
        // Only the first 5 bytes are sent, so the receiver returns 5 and the text reads "hello".
        sender.send("hello tunnel!".toByteArray(), 5)
        assertEquals("hello", String(buffer, 0, receiver.receive(buffer)))
        receiver.send(byteArrayOf(9, 8, 7), 3)
        assertEquals(3, sender.receive(buffer))
        assertArrayEquals(byteArrayOf(9, 8, 7), buffer.copyOf(3))
        assertEquals(1, sender.sendCounter)
    }

    @Test
    fun replayWindowAcceptsEachCounterOnceWithin4096() {
        // 100 moves the window forward, while older unseen counters such as 40, 36 and 2 still
        // pass once. 4196 puts 100 exactly 4096 behind, outside the window; 101, at 4095 behind,
        // and the unseen 4195 are still accepted.
        accepts(1)
        replayed(1)
        accepts(100)
        replayed(1)
        accepts(40)
        replayed(40)
        accepts(36)
        accepts(2)
        accepts(100 + 4096)
        replayed(100)
        accepts(101)
        accepts(4195)
        replayed(4195)
        rejected(frame(0), "UDP packet counter must be greater than zero.")
    }

    @Test
    fun malformedOrForeignFramesAreRejected() {
        rejected(frame(1, id = "s2"), "Received UDP frame for another session.")
        // A frame that fails its MAC does not use up counter 2, as the accepts(2) after it shows.
        rejected(frame(2, key = keyB), "UDP packet authentication failed.")
        accepts(2)
        // 45 bytes is one short of the 46-byte header.
        rejected(frame(3).copyOf(45), "UDP frame is too short.")
        // Byte 5 is the id length: claiming 10 id bytes needs 56 bytes, but only 50 arrive.
        rejected(frame(4).also { it[5] = 10 }.copyOf(50), "UDP frame was truncated.")
        // Byte 0 starts the magic and byte 4 is the version.
        rejected(frame(5).also { it[0] = 0 }, "Unexpected UDP packet magic.")
        rejected(frame(6).also { it[4] = 2 }, "Unsupported UDP packet version.")
        // A 9-byte payload cannot fit the 8-byte buffer, and the replayed(7) that follows shows
        // this rejection still used up counter 7.
        rejected(frame(7, ByteArray(9)), "Received Android UDP payload larger than tunnel buffer.", ByteArray(8))
        replayed(7)
    }
}
