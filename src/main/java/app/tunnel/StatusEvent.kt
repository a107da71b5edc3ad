package app.tunnel

/**
 * One status snapshot of the tunnel. Only "connected" carries the session id, its start time and
 * the byte counts.
 */
class StatusEvent(
    @JvmField val state: String,
    @JvmField val message: String?,
    @JvmField val sessionId: String? = null,
    @JvmField val startedAt: String? = null,
    @JvmField val txBytes: Long = 0,
    @JvmField val rxBytes: Long = 0,
)
