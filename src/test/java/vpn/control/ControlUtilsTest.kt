/*
 * Tests the static helpers in ControlUtils and OpenSessionResponse.decodeHexKey. They cover
 * length-prefixed JSON control frames, duration strings and runtime config loading. They also
 * cover string lists, HMAC-SHA256 signatures and hex, version parsing, text limits, reflection
 * error handling and session key decoding. Expected values are computed independently where
 * possible, as with hmac over the byte layout being signed. The tests therefore pin that layout
 * rather than only round-tripping it.
 */
package vpn.control

import app.tunnel.HandshakeException
import app.tunnel.OpenSessionResponse
import errors.ControlSessionException
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ControlUtilsTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * A frame is a 4-byte big-endian length followed by that many bytes of JSON holding a type and
     * an optional payload.
     */
    private fun read(bytes: ByteArray) = ControlUtils.readFrame(DataInputStream(ByteArrayInputStream(bytes)))

    /**
     * HMAC-SHA256 over the parts fed one after another, the same as over their concatenation.
     */
    private fun hmac(key: ByteArray, vararg parts: ByteArray) =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")); parts.forEach(::update) }.doFinal()

    @Test
    fun framesRoundTripWithinTheSizeLimit() {
        val out = ByteArrayOutputStream()
        ControlUtils.writeFrame(DataOutputStream(out), "heartbeat", JSONObject().put("counter", 3))
        val frame = read(out.toByteArray())
        assertEquals("heartbeat", frame.type)
        assertEquals(3, frame.payload.getInt("counter"))

        // A 1 MiB string plus JSON overhead exceeds the limit, so writeFrame refuses it.
        val big = JSONObject().put("blob", "x".repeat(1 shl 20))
        assertThrows(IllegalArgumentException::class.java) { ControlUtils.writeFrame(DataOutputStream(ByteArrayOutputStream()), "t", big) }
        // On reading, a declared length of 1 MiB + 1 is refused, and so is a length of 0; a stream
        // ending before any length fails as a ControlSessionException instead.
        assertThrows(HandshakeException::class.java) { read(ByteBuffer.allocate(4).putInt((1 shl 20) + 1).array()) }
        assertThrows(HandshakeException::class.java) { read(ByteArray(4)) }
        assertThrows(ControlSessionException::class.java) { read(ByteArray(0)) }
        val bare = """{"type":"heartbeat_ack"}""".toByteArray()
        // A frame with only a type reads back with an empty payload object.
        assertEquals(0, read(ByteBuffer.allocate(4 + bare.size).putInt(bare.size).put(bare).array()).payload.length())
    }

    @Test
    fun parseDurationTakesWholeAmountsWithAUnit() {
        // The text is trimmed, and ms, s, m and h are accepted; for example "5m" is 5 × 60 000 =
        // 300 000 ms.
        assertEquals(90_000L, ControlUtils.parseDuration(" 90s ", 1))
        assertEquals(500L, ControlUtils.parseDuration("500ms", 1))
        assertEquals(300_000L, ControlUtils.parseDuration("5m", 1))
        assertEquals(7_200_000L, ControlUtils.parseDuration("2h", 1))
        // Fractions, a missing unit, a minus sign, an amount too big for a Long and an empty
        // string all give the caller's fallback, here 42.
        listOf("1.5m", "10", "-5s", "99999999999999999999s", "").forEach { assertEquals(it, 42L, ControlUtils.parseDuration(it, 42)) }
    }

    @Test
    fun loadRuntimeConfigFillsDefaultsAndRequiresFields() {
        val required = """"server_address": "vpn.example:8443", "server_name": "vpn.example", "ca_cert_file": "ca", "cert_file": "c", "key_file": "k""""
        val file = File(folder.root, "npv.json").apply { writeText("{$required}") }
        val config = ControlUtils.loadRuntimeConfig(file.path)
        // Unset values default to a 20 s heartbeat, a 1 s first and 30 s longest backoff, a 30 min
        // rekey and an MTU of 1380.
        assertEquals(listOf(20_000L, 1_000L, 30_000L, 1_800_000L), listOf(config.heartbeatIntervalMs, config.reconnectInitialBackoffMs, config.reconnectMaxBackoffMs, config.rekeyIntervalMs))
        assertEquals(1380, config.requestedMtu)
        assertEquals("vpn.example:8443", config.serverAddress)

        // Only server_name's value is exactly "vpn.example" in quotes, so this blanks server_name
        // alone, and a blank value counts as missing.
        file.writeText("{${required.replace("\"vpn.example\"", "\"  \"")}}")
        assertEquals("server_name is required", assertThrows(IllegalArgumentException::class.java) { ControlUtils.loadRuntimeConfig(file.path) }.message)
        // A missing file also fails as an IllegalArgumentException, with its own message.
        assertTrue(assertThrows(IllegalArgumentException::class.java) { ControlUtils.loadRuntimeConfig("${folder.root}/none.json") }.message!!.startsWith("VPN runtime config does not exist"))
    }

    @Test
    fun parseStringListTrimsAndDropsBlanksIntoAReadOnlyList() {
        // Entries are trimmed and blanks dropped, so [" a ", "", "  ", "b"] gives [a, b]; the
        // result cannot be changed, and null gives an empty list.
        val list = ControlUtils.parseStringList(JSONArray(listOf(" a ", "", "  ", "b")))
        assertEquals(listOf("a", "b"), list)
        assertThrows(UnsupportedOperationException::class.java) { (list as MutableList<String>).add("c") }
        assertEquals(emptyList<String>(), ControlUtils.parseStringList(JSONArray(listOf(" "))))
        assertEquals(emptyList<String>(), ControlUtils.parseStringList(null))
    }

    @Test
    fun macsAndHexMatchHmacSha256OverTheDocumentedLayout() {
        val key = ByteArray(32) { it.toByte() }
        // Two lower-case hex digits per byte, with -1 shown as ff.
        assertEquals("0aff", ControlUtils.toHex(byteArrayOf(0x0a, -1)))
        val counter = ByteBuffer.allocate(8).putLong(5).array()
        // signHexDigest is the hex HMAC over the id, the role and the counter as 8 big-endian
        // bytes.
        assertEquals(
            ControlUtils.toHex(hmac(key, "s1".toByteArray(), "client".toByteArray(), counter)),
            ControlUtils.signHexDigest(key, "s1", 5, "client"),
        )
        // computeFrameMac puts bytes 1 and 2 before the counter, then the id and the payload.
        assertArrayEquals(
            hmac(key, byteArrayOf(1, 2) + counter, "s1".toByteArray(), byteArrayOf(9)),
            ControlUtils.computeFrameMac(key, 5, "s1".toByteArray(), byteArrayOf(9)),
        )
    }

    @Test
    fun parseVersionNeedsMajorMinorAndPatch() {
        // Major, minor and patch are all required; text after the hyphen becomes description,
        // which is "" when there is none.
        assertEquals(SemVer(1, 2, 3, "beta"), ControlUtils.parseVersion("1.2.3-beta"))
        assertEquals(SemVer(10, 0, 7, ""), ControlUtils.parseVersion("10.0.7"))
        assertNull(ControlUtils.parseVersion("1.2"))
        assertNull(ControlUtils.parseVersion(" "))
    }

    @Test
    fun truncateAndFormatValue() {
        // Text longer than 127 characters is cut to its first 127, and shorter text is returned as
        // is.
        assertEquals("x".repeat(127), ControlUtils.truncateToLimit("x".repeat(200)))
        assertEquals("short", ControlUtils.truncateToLimit("short"))
        assertEquals("mtu value: 1380", ControlUtils.formatValue(1380, "mtu"))
    }

    @Test
    fun logReflectionErrorLogsAccessFailuresAndRethrowsWhatTheMethodThrew() {
        // An access failure is only logged, under the Trace tag.
        ControlUtils.logReflectionError("send", IllegalAccessException("private"))
        assertEquals("Unable to call send via reflection", ShadowLog.getLogsForTag("Trace").single().msg)
        val thrown = IllegalStateException("inner")
        // For an InvocationTargetException the method's own exception is rethrown: unchecked ones
        // as the same object, checked ones wrapped in a RuntimeException as its cause.
        assertSame(thrown, assertThrows(IllegalStateException::class.java) { ControlUtils.logReflectionError("send", InvocationTargetException(thrown)) })
        val checked = IOException("io")
        assertSame(checked, assertThrows(RuntimeException::class.java) { ControlUtils.logReflectionError("send", InvocationTargetException(checked)) }.cause)
    }

    @Test
    fun decodeHexKeyAcceptsExactly64HexCharacters() {
        // The value is trimmed and must be 64 hex digits, giving 32 bytes; "0aff" repeated gives
        // 0x0a and 0xff alternating.
        val key = OpenSessionResponse.decodeHexKey(" " + "0aff".repeat(16) + " ", "session_key_hex")
        assertArrayEquals(ByteArray(32) { if (it % 2 == 0) 0x0a else -1 }, key)
        listOf(null, " ").forEach {
            assertTrue(assertThrows(HandshakeException::class.java) { OpenSessionResponse.decodeHexKey(it, "session_key_hex") }.message!!.startsWith("Server did not provide session_key_hex."))
        }
        // 63 digits fails the length check, while 64 non-hex characters pass it and fail in the
        // number parse.
        assertEquals("Server returned invalid session_key_hex length.", assertThrows(HandshakeException::class.java) { OpenSessionResponse.decodeHexKey("a".repeat(63), "session_key_hex") }.message)
        assertThrows(NumberFormatException::class.java) { OpenSessionResponse.decodeHexKey("zz".repeat(32), "session_key_hex") }
    }
}
