/*
 * As an IOException subclass, it is caught by I/O handlers too. TunnelRunner throws it for
 * rekeying and server errors.
 */
package errors;

import java.io.IOException;

/**
 * A control or transport session failure that the reconnect loop retries with a new session.
 */
public final class ControlSessionException extends IOException {
    public ControlSessionException(String message, Throwable cause) {
        super(message, cause);
    }
}
