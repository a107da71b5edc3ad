/*
 * Replay state locked through its own monitor: the highest counter seen and a 4096-bit map of seen
 * counters.
 */
package app.tunnel;

public final class ReplayWindow {
    public boolean initialized;

    public long highestCounter;

    public final long[] bitmap = new long[64];
}
