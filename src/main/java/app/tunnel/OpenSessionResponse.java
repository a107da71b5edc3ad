/*
 * Stores one set of tunnel session settings as an immutable value that is compared, hashed and
 * printed field by field. The settings are the session id, IPv4 and IPv6 addresses, heartbeat
 * interval, MTU, DNS servers, search domains, default-route flags, extra routes, transport port
 * and three hex key strings. The hex strings stay as text here. decodeHexKey is a standalone
 * helper that turns one of them into 32 raw bytes and reports a missing or malformed key as a
 * HandshakeException.
 */
package app.tunnel;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;

public final class OpenSessionResponse {
    public final String sessionId;

    public final String assignedIPv4;

    public final String serverIPv4;

    /**
     * May be null, like serverIPv6 and the three key strings; hashCode adds 0 for a null value in
     * these five fields.
     */
    public final String assignedIPv6;

    public final String serverIPv6;

    public final String heartbeatInterval;

    public final int sessionMtu;

    /**
     * The three list fields keep the caller's list objects, so later changes to a list show
     * through this instance and its hash.
     */
    public final List<String> dnsServers;

    public final List<String> searchDomains;

    public final boolean defaultRouteIPv4;

    public final boolean defaultRouteIPv6;

    public final List<String> additionalRoutes;

    public final int transportPort;

    /**
     * Hex text of a 32-byte key; decodeHexKey treats a null or blank value as not provided.
     */
    public final String sessionKeyHex;

    public final String transportTxKeyHex;

    public final String transportRxKeyHex;

    public OpenSessionResponse(
            String sessionId,
            String assignedIPv4,
            String serverIPv4,
            String assignedIPv6,
            String serverIPv6,
            String heartbeatInterval,
            int sessionMtu,
            List<String> dnsServers,
            List<String> searchDomains,
            boolean defaultRouteIPv4,
            boolean defaultRouteIPv6,
            List<String> additionalRoutes,
            int transportPort,
            String sessionKeyHex,
            String transportTxKeyHex,
            String transportRxKeyHex
    ) {
        // Only the three lists are null-checked here. hashCode reads sessionId, assignedIPv4,
        // serverIPv4 and heartbeatInterval directly, so it throws NullPointerException if any of
        // them is null.
        Intrinsics.checkNotNullParameter(dnsServers, "dnsServers");
        Intrinsics.checkNotNullParameter(searchDomains, "searchDomains");
        Intrinsics.checkNotNullParameter(additionalRoutes, "additionalRoutes");
        this.sessionId = sessionId;
        this.assignedIPv4 = assignedIPv4;
        this.serverIPv4 = serverIPv4;
        this.assignedIPv6 = assignedIPv6;
        this.serverIPv6 = serverIPv6;
        this.heartbeatInterval = heartbeatInterval;
        this.sessionMtu = sessionMtu;
        this.dnsServers = dnsServers;
        this.searchDomains = searchDomains;
        this.defaultRouteIPv4 = defaultRouteIPv4;
        this.defaultRouteIPv6 = defaultRouteIPv6;
        this.additionalRoutes = additionalRoutes;
        this.transportPort = transportPort;
        this.sessionKeyHex = sessionKeyHex;
        this.transportTxKeyHex = transportTxKeyHex;
        this.transportRxKeyHex = transportRxKeyHex;
    }

    /**
     * Trims value and treats null as empty. It then requires exactly 64 characters and parses them
     * as 32 bytes, two hex digits each. description appears only in the error messages.
     */
    public static byte[] decodeHexKey(String value, String description) {
        String trimmed;
        if (value != null) {
            trimmed = StringsKt.trim(value).toString();
        } else {
            trimmed = null;
        }
        if (trimmed == null) {
            trimmed = "";
        }
        boolean missing = true;
        if (trimmed.length() != 0) {
            missing = false;
        }
        // Blank or null input is reported as a key that was not provided, before the length check
        // runs.
        if (missing) {
            throw new HandshakeException("Server did not provide " + description + ". Deploy the updated npvd before using the Android client.");
        }
        // Any other length fails here before parsing starts; a 62-character string, for example,
        // is rejected as an invalid length.
        if (trimmed.length() != 64) {
            throw new HandshakeException("Server returned invalid " + description + " length.");
        }
        // The length is 64 at this point, so the capacity works out to 32 with no odd chunk.
        int length = trimmed.length() / 2;
        int oddness = trimmed.length() % 2 == 0 ? 0 : 1;
        ArrayList chunks = new ArrayList(oddness + length);
        // Takes two-character chunks starting at indices 0, 2, …, 62, which gives 32 chunks. The
        // end clamp only matters for odd lengths, which the check above already rules out.
        for (int startIndex = 0; startIndex >= 0 && startIndex < trimmed.length(); startIndex += 2) {
            int endIndexExclusive = startIndex + 2;
            if (endIndexExclusive < 0 || endIndexExclusive > trimmed.length()) {
                endIndexExclusive = trimmed.length();
            }
            String chunk = trimmed.subSequence(startIndex, endIndexExclusive).toString();
            chunks.add(chunk);
        }
        ArrayList parsed = new ArrayList(chunks.size());
        for (Object chunk : chunks) {
            // Each chunk is parsed as a base-16 int from 0 to 255 and narrowed to a byte, so "ff"
            // becomes -1. A non-hex chunk throws NumberFormatException rather than
            // HandshakeException.
            parsed.add(Byte.valueOf((byte) Integer.parseInt((String) chunk, 16)));
        }
        // Unboxes the parsed bytes into the result array in chunk order.
        byte[] key = new byte[parsed.size()];
        int keyIndex = 0;
        for (Object value2 : parsed) {
            key[keyIndex] = ((Number) value2).byteValue();
            keyIndex++;
        }
        return key;
    }

    /**
     * Compares all sixteen fields in declaration order; the lists use their own equals.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OpenSessionResponse)) {
            return false;
        }
        OpenSessionResponse other = (OpenSessionResponse) obj;
        if (!Intrinsics.areEqual(this.sessionId, other.sessionId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.assignedIPv4, other.assignedIPv4)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.serverIPv4, other.serverIPv4)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.assignedIPv6, other.assignedIPv6)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.serverIPv6, other.serverIPv6)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.heartbeatInterval, other.heartbeatInterval)) {
            return false;
        }
        if (this.sessionMtu != other.sessionMtu) {
            return false;
        }
        if (!Intrinsics.areEqual(this.dnsServers, other.dnsServers)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.searchDomains, other.searchDomains)) {
            return false;
        }
        if (this.defaultRouteIPv4 != other.defaultRouteIPv4) {
            return false;
        }
        if (this.defaultRouteIPv6 != other.defaultRouteIPv6) {
            return false;
        }
        if (!Intrinsics.areEqual(this.additionalRoutes, other.additionalRoutes)) {
            return false;
        }
        if (this.transportPort != other.transportPort) {
            return false;
        }
        if (!Intrinsics.areEqual(this.sessionKeyHex, other.sessionKeyHex)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.transportTxKeyHex, other.transportTxKeyHex)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.transportRxKeyHex, other.transportRxKeyHex)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds each field's hash with multiplier 31, in the same order equals checks the fields.
        int result = this.sessionId.hashCode() * 31;
        result = (this.assignedIPv4.hashCode() + result) * 31;
        result = (this.serverIPv4.hashCode() + result) * 31;
        String str = this.assignedIPv6;
        result = (result + (str == null ? 0 : str.hashCode())) * 31;
        String str2 = this.serverIPv6;
        result = (result + (str2 == null ? 0 : str2.hashCode())) * 31;
        result = (this.heartbeatInterval.hashCode() + result) * 31;
        result = (Integer.hashCode(this.sessionMtu) + result) * 31;
        result = (this.dnsServers.hashCode() + result) * 31;
        result = (this.searchDomains.hashCode() + result) * 31;
        result = (Boolean.hashCode(this.defaultRouteIPv4) + result) * 31;
        result = (Boolean.hashCode(this.defaultRouteIPv6) + result) * 31;
        result = (this.additionalRoutes.hashCode() + result) * 31;
        result = (Integer.hashCode(this.transportPort) + result) * 31;
        String str3 = this.sessionKeyHex;
        result = (result + (str3 == null ? 0 : str3.hashCode())) * 31;
        String str4 = this.transportTxKeyHex;
        result = (result + (str4 == null ? 0 : str4.hashCode())) * 31;
        String str5 = this.transportRxKeyHex;
        return result + (str5 == null ? 0 : str5.hashCode());
    }

    @Override
    public final String toString() {
        // The text includes every field, the three hex key strings among them.
        return "OpenSessionResponse(sessionId=" + this.sessionId + ", assignedIPv4=" + this.assignedIPv4 + ", serverIPv4=" + this.serverIPv4 + ", assignedIPv6=" + this.assignedIPv6 + ", serverIPv6=" + this.serverIPv6 + ", heartbeatInterval=" + this.heartbeatInterval + ", sessionMtu=" + this.sessionMtu + ", dnsServers=" + this.dnsServers + ", searchDomains=" + this.searchDomains + ", defaultRouteIPv4=" + this.defaultRouteIPv4 + ", defaultRouteIPv6=" + this.defaultRouteIPv6 + ", additionalRoutes=" + this.additionalRoutes + ", transportPort=" + this.transportPort + ", sessionKeyHex=" + this.sessionKeyHex + ", transportTxKeyHex=" + this.transportTxKeyHex + ", transportRxKeyHex=" + this.transportRxKeyHex + ")";
    }
}
