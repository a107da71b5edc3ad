/*
 * Immutable settings for one VPN connection. It holds the server address and name, the CA
 * certificate, certificate and key file strings, heartbeat, reconnect backoff and rekey intervals
 * in milliseconds, and a requested MTU. Equality, hashing and text form cover all ten fields. No
 * value is checked for range here.
 */
package app.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class VpnConfig {
    public final String serverAddress;

    public final String serverName;

    public final String caCertFile;

    public final String certFile;

    public final String keyFile;

    public final long heartbeatIntervalMs;

    /**
     * Together with reconnectMaxBackoffMs, this bounds the backoff. This class does not check that
     * the initial value is at most the maximum, or that either is positive.
     */
    public final long reconnectInitialBackoffMs;

    public final long reconnectMaxBackoffMs;

    public final long rekeyIntervalMs;

    /**
     * Stored as given; zero or negative values are not rejected here.
     */
    public final int requestedMtu;

    public VpnConfig(
            String serverAddress,
            String serverName,
            String caCertFile,
            String certFile,
            String keyFile,
            long heartbeatIntervalMs,
            long reconnectInitialBackoffMs,
            long reconnectMaxBackoffMs,
            long rekeyIntervalMs,
            int requestedMtu
    ) {
        // Only the five strings are checked; null throws NullPointerException naming the
        // parameter. That check is what lets hashCode read these strings without a null branch.
        Intrinsics.checkNotNullParameter(serverAddress, "serverAddress");
        Intrinsics.checkNotNullParameter(serverName, "serverName");
        Intrinsics.checkNotNullParameter(caCertFile, "caCertFile");
        Intrinsics.checkNotNullParameter(certFile, "certFile");
        Intrinsics.checkNotNullParameter(keyFile, "keyFile");
        this.serverAddress = serverAddress;
        this.serverName = serverName;
        this.caCertFile = caCertFile;
        this.certFile = certFile;
        this.keyFile = keyFile;
        this.heartbeatIntervalMs = heartbeatIntervalMs;
        this.reconnectInitialBackoffMs = reconnectInitialBackoffMs;
        this.reconnectMaxBackoffMs = reconnectMaxBackoffMs;
        this.rekeyIntervalMs = rekeyIntervalMs;
        this.requestedMtu = requestedMtu;
    }

    /**
     * Compares all ten fields in declaration order, strings with equals and numbers by value.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VpnConfig)) {
            return false;
        }
        VpnConfig other = (VpnConfig) obj;
        if (!Intrinsics.areEqual(this.serverAddress, other.serverAddress)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.serverName, other.serverName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.caCertFile, other.caCertFile)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.certFile, other.certFile)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.keyFile, other.keyFile)) {
            return false;
        }
        if (this.heartbeatIntervalMs != other.heartbeatIntervalMs) {
            return false;
        }
        if (this.reconnectInitialBackoffMs != other.reconnectInitialBackoffMs) {
            return false;
        }
        if (this.reconnectMaxBackoffMs != other.reconnectMaxBackoffMs) {
            return false;
        }
        if (this.rekeyIntervalMs != other.rekeyIntervalMs) {
            return false;
        }
        if (this.requestedMtu != other.requestedMtu) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the ten field hashes with multiplier 31, in the order equals checks them.
        // Long.hashCode XORs a value's high 32 bits into its low 32 bits, so an interval of 1000
        // contributes 1000.
        int result = this.serverAddress.hashCode() * 31;
        result = (this.serverName.hashCode() + result) * 31;
        result = (this.caCertFile.hashCode() + result) * 31;
        result = (this.certFile.hashCode() + result) * 31;
        result = (this.keyFile.hashCode() + result) * 31;
        result = (Long.hashCode(this.heartbeatIntervalMs) + result) * 31;
        result = (Long.hashCode(this.reconnectInitialBackoffMs) + result) * 31;
        result = (Long.hashCode(this.reconnectMaxBackoffMs) + result) * 31;
        result = (Long.hashCode(this.rekeyIntervalMs) + result) * 31;
        return Integer.hashCode(this.requestedMtu) + result;
    }

    @Override
    public final String toString() {
        // Prints every field, the file strings included, under the label AndroidVpnConfig rather
        // than the class name.
        return "AndroidVpnConfig(serverAddress=" + this.serverAddress + ", serverName=" + this.serverName + ", caCertFile=" + this.caCertFile + ", certFile=" + this.certFile + ", keyFile=" + this.keyFile + ", heartbeatIntervalMs=" + this.heartbeatIntervalMs + ", reconnectInitialBackoffMs=" + this.reconnectInitialBackoffMs + ", reconnectMaxBackoffMs=" + this.reconnectMaxBackoffMs + ", rekeyIntervalMs=" + this.rekeyIntervalMs + ", requestedMtu=" + this.requestedMtu + ")";
    }
}
