/*
 * Holds a host string and a port number as an immutable pair with value equality. Two instances
 * are equal when the host strings are equal and the ports match.
 */
package app.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class HostPort {
    public final String host;

    public final int port;

    public HostPort(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HostPort)) {
            return false;
        }
        HostPort other = (HostPort) obj;
        if (!Intrinsics.areEqual(this.host, other.host)) {
            return false;
        }
        if (this.port != other.port) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode returns its argument, so the hash is host hash times 31 plus the port;
        // host hash 10 with port 443 gives 753. A null host throws here, although equals accepts
        // it.
        return Integer.hashCode(this.port) + (this.host.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "HostPort(host=" + this.host + ", port=" + this.port + ")";
    }
}
