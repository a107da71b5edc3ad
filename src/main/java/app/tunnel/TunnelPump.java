/*
 * Copies packets between a TUN device stream and the session's UdpTransport, one direction per
 * instance as chosen by mode. Each loop runs until the session's stopped flag is set and adds the
 * copied byte counts to txBytes or rxBytes. A failure while the session is still running is
 * offered to the shared queue as a ControlSessionException, and failures after stop are dropped.
 * The pump closes its stream when the loop ends.
 */
package app.tunnel;

import errors.ControlSessionException;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TunnelPump implements Function0<Unit> {
    // 0 copies packets from the TUN device to UDP; any other value copies UDP packets to the TUN device.
    public final int mode;
    public final TunnelSession session;
    public final Closeable stream;
    public final LinkedBlockingQueue queue;

    public TunnelPump(TunnelSession tunnelSession, Closeable stream, LinkedBlockingQueue queue, int mode) {
        this.mode = mode;
        this.session = tunnelSession;
        this.stream = stream;
        this.queue = queue;
    }

    @Override
    public final Unit invoke() {
        try {
            switch (this.mode) {
                case 0: {
                    TunnelSession tunnelSession = this.session;
                    AtomicBoolean stopped = tunnelSession.stopped;
                    // Mode 0 requires a FileInputStream and any other mode a FileOutputStream; a
                    // mismatch throws ClassCastException.
                    FileInputStream input = (FileInputStream) this.stream;
                    LinkedBlockingQueue queue = this.queue;
                    // 65536 bytes is enough for any IP packet up to 65535 bytes in a single read.
                    byte[] buffer = new byte[65536];
                    try {
                        while (!stopped.get()) {
                            // Blocks until a packet is read, so the stopped flag is only seen
                            // between reads.
                            int read = input.read(buffer);
                            // A read of 0 or -1 sends nothing, and the loop goes back to checking
                            // stopped.
                            if (read > 0) {
                                // Counts payload bytes, not the framed datagram size.
                                tunnelSession.udpTransport.send(buffer, read);
                                tunnelSession.txBytes.addAndGet(read);
                            }
                        }
                    } catch (Throwable error) {
                        try {
                            // Only failures that happen before stop is set reach the queue.
                            if (!stopped.get()) {
                                // offer never blocks; if the queue is full, the error is
                                // discarded.
                                queue.offer(new ControlSessionException("Failed to send tunnel packet: " + error.getMessage(), error));
                            }
                        } catch (Throwable offerError) {
                            // If offering itself throws, the stream is still closed before that
                            // error propagates.
                            input.close();
                            throw offerError;
                        }
                    }
                    // Reached after a normal stop and after a failure that was reported, so both
                    // paths close the stream.
                    input.close();
                    return Unit.INSTANCE;
                }
                default: {
                    TunnelSession tunnelSession = this.session;
                    AtomicBoolean stopped = tunnelSession.stopped;
                    FileOutputStream output = (FileOutputStream) this.stream;
                    LinkedBlockingQueue queue = this.queue;
                    byte[] buffer = new byte[65536];
                    try {
                        while (!stopped.get()) {
                            // A ReplayException drops only that packet and the loop continues; any
                            // other error ends the loop.
                            try {
                                int receive = tunnelSession.udpTransport.receive(buffer);
                                if (receive > 0) {
                                    // Each datagram payload is written and flushed to the TUN
                                    // device as one packet.
                                    output.write(buffer, 0, receive);
                                    output.flush();
                                    tunnelSession.rxBytes.addAndGet(receive);
                                }
                            } catch (ReplayException ignored) {
                            }
                        }
                    } catch (Throwable error) {
                        try {
                            if (!stopped.get()) {
                                queue.offer(new ControlSessionException("Failed to receive tunnel packet: " + error.getMessage(), error));
                            }
                        } catch (Throwable offerError) {
                            output.close();
                            throw offerError;
                        }
                    }
                    output.close();
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable error) {
            // Any error from either branch, checked ones included, leaves invoke as it is, without
            // wrapping.
            throw TunnelPump.<RuntimeException>sneakyThrow(error);
        }
    }

    // Rethrows checked exceptions unchanged from a method that cannot declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked at runtime, so the original Throwable is thrown; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
