/*
 * Moves JSON control messages over data streams as frames with a 4-byte big-endian length prefix,
 * and computes HMAC-SHA256 tags that tie a session id and sequence number to a label or payload.
 * It also turns a runtime config file into a VpnConfig, and parses duration strings, semantic
 * versions and string arrays. snapshot and copyWith are left to subclasses.
 */
package vpn.control;

import errors.ControlSessionException;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.tunnel.Envelope;
import app.tunnel.HandshakeException;
import app.tunnel.VpnConfig;

public abstract class ControlUtils {
    private static final String FRAME_HMAC_ALGORITHM = "HmacSHA256";
    public static long lastSequence;
    public static Method sendMethod;
    public static Method receiveMethod;
    public static Method reportMethod;

    /**
     * Feeds the MAC the UTF-8 session id, then the UTF-8 label, then the sequence as 8 big-endian
     * bytes, and returns the tag as 64 lowercase hex characters. Sequence 1 contributes 00 00 00
     * 00 00 00 00 01.
     */
    public static String signHexDigest(byte[] sessionKey, String sessionId, long sequence, String label)
        throws IOException, InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance(FRAME_HMAC_ALGORITHM);
        mac.init(new SecretKeySpec(sessionKey, FRAME_HMAC_ALGORITHM));
        mac.update(sessionId.getBytes(Charsets.UTF_8));
        mac.update(label.getBytes(Charsets.UTF_8));
        mac.update(ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(sequence).array());
        return toHex(mac.doFinal());
    }

    /**
     * Reads the 4-byte length first, then exactly that many body bytes. Only an EOF on the length
     * becomes ControlSessionException. An EOF partway through the body propagates from readFully
     * as EOFException. A body without a string "type" throws JSONException.
     */
    public static Envelope readFrame(DataInputStream input) throws IOException, JSONException {
        byte[] bodyBytes;
        JSONObject payload;
        String type;
        JSONObject optionalPayload;
        int size;
        try {
            size = input.readInt();
        } catch (EOFException exception) {
            throw new ControlSessionException("Control session closed unexpectedly.", exception);
        }
        // Frames are limited to 1 MiB.
        if (size <= 0 || size > (1 << 20)) {
            throw new HandshakeException("Invalid control frame size: " + size);
        }
        // The buffer is allocated only after the bound check, so a corrupt length can never
        // request more than 1,048,576 bytes.
        bodyBytes = new byte[size];
        input.readFully(bodyBytes);

        JSONObject body = new JSONObject(new String(bodyBytes, Charsets.UTF_8));
        type = body.getString("type");
        optionalPayload = body.optJSONObject("payload");
        // A missing or non-object "payload" becomes an empty object, so callers never see null.
        payload = optionalPayload != null ? optionalPayload : new JSONObject();
        return new Envelope(type, payload);
    }

    /**
     * Mirrors readFrame, with the same 1 MiB bound measured in UTF-8 bytes rather than characters,
     * so any frame written here passes readFrame's size check. The length is written before the
     * body, as the reader expects.
     */
    public static void writeFrame(DataOutputStream output, String type, JSONObject payload)
        throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("type", type);
        body.put("payload", payload);
        byte[] bodyBytes = body.toString().getBytes(Charsets.UTF_8);
        if (bodyBytes.length == 0 || bodyBytes.length > (1 << 20)) {
            throw new IllegalArgumentException("Invalid control frame size.");
        }
        output.writeInt(bodyBytes.length);
        output.write(bodyBytes);
    }

    /**
     * Counts UTF-16 chars, not bytes. A 200-char string keeps its first 127 chars, and a 127-char
     * string is returned unchanged.
     */
    public static String truncateToLimit(String value) {
        return value.length() <= 127 ? value : value.substring(0, 127);
    }

    /**
     * MAC input is a 10-byte prefix followed by the session bytes and then the payload. The prefix
     * holds the byte 1, one byte of session length (its low 8 bits), and the big-endian sequence.
     * For a 16-byte session and sequence 5 the prefix is 01 10 00 00 00 00 00 00 00 05.
     */
    public static byte[] computeFrameMac(byte[] sessionKey, long sequence, byte[] sessionBytes, byte[] payload)
        throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance(FRAME_HMAC_ALGORITHM);
        mac.init(new SecretKeySpec(sessionKey, FRAME_HMAC_ALGORITHM));
        ByteBuffer prefix = ByteBuffer.allocate(10).order(ByteOrder.BIG_ENDIAN);
        prefix.put((byte) 1);
        prefix.put((byte) sessionBytes.length);
        prefix.putLong(sequence);
        mac.update(prefix.array());
        mac.update(sessionBytes);
        mac.update(payload);
        return mac.doFinal();
    }

    /**
     * Any exception other than InvocationTargetException is logged at verbose level and swallowed.
     * For an InvocationTargetException the wrapped cause is rethrown: a RuntimeException as
     * itself, anything else (including an Error) wrapped in a new RuntimeException.
     */
    public static void logReflectionError(String methodName, Exception exception) {
        if (!(exception instanceof InvocationTargetException)) {
            Log.v("Trace", "Unable to call " + methodName + " via reflection", exception);
            return;
        }
        Throwable cause = exception.getCause();
        if (cause instanceof RuntimeException runtimeException) throw runtimeException;
        throw new RuntimeException(cause);
    }

    /**
     * Null, blank or non-matching input returns null. Minor and patch are required, so "1.2" gives
     * null. Text after the first hyphen becomes the description, and is empty when absent. For
     * example, "2.10.3-beta" gives 2, 10, 3, "beta".
     */
    public static SemVer parseVersion(String version) {
        if (version == null) return null;
        if (StringsKt.isBlank(version)) return null;
        Matcher matcher = Pattern.compile("(\\d+)(?:\\.(\\d+))(?:\\.(\\d+))(?:-(.+))?").matcher(version);
        if (!matcher.matches()) return null;
        String majorStr = matcher.group(1);
        if (majorStr == null) return null;
        int major = Integer.parseInt(majorStr);
        String minorStr = matcher.group(2);
        if (minorStr == null) return null;
        int minor = Integer.parseInt(minorStr);
        String patchStr = matcher.group(3);
        if (patchStr == null) return null;
        int patch = Integer.parseInt(patchStr);
        String descr = matcher.group(4) != null ? matcher.group(4) : "";
        return new SemVer(major, minor, patch, descr);
    }

    public static String formatValue(Object value, String label) {
        return label + " value: " + value;
    }

    public abstract Object snapshot();

    public abstract ControlUtils copyWith(String sessionId, SessionOptions options);

    /**
     * Fails with IllegalArgumentException when the file is missing. The five path and name fields
     * are trimmed and must be non-empty after trimming. The config is built first and returned
     * only if all five checks pass.
     */
    public static VpnConfig loadRuntimeConfig(String runtimeConfigPath) {
        try {
            File file = new File(runtimeConfigPath);
            if (!file.exists()) {
                throw new IllegalArgumentException("VPN runtime config does not exist: " + runtimeConfigPath);
            }
            String json = FilesKt.readText(file, Charsets.UTF_8);
            JSONObject root = new JSONObject(json);
            String serverAddress = StringsKt.trim(root.getString("server_address")).toString();
            String serverName = StringsKt.trim(root.getString("server_name")).toString();
            String caCertFile = StringsKt.trim(root.getString("ca_cert_file")).toString();
            String certFile = StringsKt.trim(root.getString("cert_file")).toString();
            String keyFile = StringsKt.trim(root.getString("key_file")).toString();
            // A value that fails to parse silently falls back to the default. "20 s" has an inner
            // space, so it yields 20000 rather than an error.
            long heartbeatIntervalMs = parseDuration(root.optString("heartbeat_interval", "20s"), 20_000L);
            long reconnectInitialBackoffMs = parseDuration(root.optString("reconnect_initial_backoff", "1s"), 1_000L);
            long reconnectMaxBackoffMs = parseDuration(root.optString("reconnect_max_backoff", "30s"), 30_000L);
            long rekeyIntervalMs = parseDuration(root.optString("rekey_interval", "30m"), 30L * 60_000L);
            // optInt returns 1380 when the key is absent or its value cannot be read as a number.
            int requestedMtu = root.optInt("requested_mtu", 1_380);
            VpnConfig config = new VpnConfig(
                serverAddress,
                serverName,
                caCertFile,
                certFile,
                keyFile,
                heartbeatIntervalMs,
                reconnectInitialBackoffMs,
                reconnectMaxBackoffMs,
                rekeyIntervalMs,
                requestedMtu
            );
            if (serverAddress.length() <= 0) throw new IllegalArgumentException("server_address is required");
            if (serverName.length() <= 0) throw new IllegalArgumentException("server_name is required");
            if (caCertFile.length() <= 0) throw new IllegalArgumentException("ca_cert_file is required");
            if (certFile.length() <= 0) throw new IllegalArgumentException("cert_file is required");
            if (keyFile.length() <= 0) throw new IllegalArgumentException("key_file is required");
            return config;
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, so checked IOException and JSONException
            // reach the caller without being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Trims the value, then requires digits directly followed by one lowercase unit. "90s" gives
     * 90000 and "2m" gives 120000. "1.5h", "2H" and "" each return defaultValue. Digits too long
     * for a long make toLongOrNull return null, which also yields the default.
     */
    public static long parseDuration(String rawValue, long defaultValue) {
        String value = StringsKt.trim(rawValue).toString();
        MatchResult match = new Regex("^(\\d+)(ms|s|m|h)$").matchEntire(value);
        if (match == null) return defaultValue;
        Long amount = StringsKt.toLongOrNull(match.getGroupValues().get(1));
        if (amount == null) return defaultValue;
        long amountInt = amount;
        return switch (match.getGroupValues().get(2)) {
            case "ms" -> amountInt;
            case "s" -> amountInt * 1000L;
            case "m" -> amountInt * 60_000L;
            case "h" -> amountInt * 3_600_000L;
            default -> defaultValue;
        };
    }

    /**
     * Appends two lowercase hex digits per byte. Formatter treats a negative byte as unsigned, so
     * -1 becomes "ff" and 10 becomes "0a".
     */
    public static String toHex(byte[] bytes) throws IOException {
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) {
            builder.append(String.format("%02x", value));
        }
        return builder.toString();
    }

    /**
     * A null array gives an empty list. Each element goes through optString, so non-strings are
     * converted to text, and is then trimmed, with blank results dropped. For example, ["a", " ",
     * " b "] gives ["a", "b"].
     */
    public static List<String> parseStringList(JSONArray array) {
        if (array == null) return CollectionsKt.emptyList();
        List<String> values = CollectionsKt.createListBuilder(array.length());
        int index = 0;
        int currentLength = array.length();
        while (true) {
            if (index >= currentLength) {
                values = CollectionsKt.build(values);
                break;
            }
            String rawValue = array.optString(index);
            String value = StringsKt.trim(rawValue).toString();
            if (value.length() > 0) {
                values.add(value);
            }
            ++index;
        }
        return values.size() > 0 ? values : CollectionsKt.emptyList();
    }

    // Rethrows any throwable without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and does no runtime check, so the throwable escapes as is. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
