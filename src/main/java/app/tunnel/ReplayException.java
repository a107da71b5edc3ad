/*
 * Unchecked exception that UdpTransport.receive throws for a duplicate or too-old counter;
 * TunnelPump drops the packet and goes on.
 */
package app.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class ReplayException extends RuntimeException {
    public ReplayException(String message) {
        super(message);
        Intrinsics.checkNotNullParameter(message, "message");
    }
}
