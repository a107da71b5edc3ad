/*
 * Holds everything belonging to one live tunnel. That is the TLS control socket with its data
 * streams, the TUN file descriptor, the UDP transport, the session key and settings, and counters
 * that pump threads update concurrently. txBytes and rxBytes start at zero,
 * lastActivityMonotonicMs starts at the constructor's now argument, and stopped starts false. Once
 * stopped is set, each TunnelPump loop ends and stops reporting errors.
 */
package app.tunnel;

import android.os.ParcelFileDescriptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLSocket;

public final class TunnelSession {
    public final SSLSocket controlSocket;

    public final DataInputStream controlInput;

    public final DataOutputStream controlOutput;

    public final ParcelFileDescriptor tunFd;

    public final UdpTransport udpTransport;

    /**
     * The array is stored as given, not copied.
     */
    public final byte[] sessionKey;

    public final OpenSessionResponse openSession;

    public final String connectedAt;

    public final AtomicLong txBytes;

    public final AtomicLong rxBytes;

    /**
     * Starts at the constructor's now value; as an AtomicLong it can be updated from any thread.
     */
    public final AtomicLong lastActivityMonotonicMs;

    /**
     * Shared stop signal; TunnelPump checks it before each read or receive.
     */
    public final AtomicBoolean stopped;

    public TunnelSession(
            SSLSocket controlSocket,
            DataInputStream controlInput,
            DataOutputStream controlOutput,
            ParcelFileDescriptor tunFd,
            UdpTransport udpTransport,
            byte[] sessionKey,
            OpenSessionResponse openSession,
            String connectedAt,
            long now
    ) {
        this.controlSocket = controlSocket;
        this.controlInput = controlInput;
        this.controlOutput = controlOutput;
        this.tunFd = tunFd;
        this.udpTransport = udpTransport;
        this.sessionKey = sessionKey;
        this.openSession = openSession;
        this.connectedAt = connectedAt;
        this.txBytes = new AtomicLong();
        this.rxBytes = new AtomicLong();
        this.lastActivityMonotonicMs = new AtomicLong(now);
        this.stopped = new AtomicBoolean(false);
    }
}
