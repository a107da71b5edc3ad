/*
 * Unchecked exception for a handshake failure. The message must not be null.
 */
package app.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class HandshakeException extends RuntimeException {
    public HandshakeException(String message) {
        super(message, null);
        Intrinsics.checkNotNullParameter(message, "message");
    }
}
