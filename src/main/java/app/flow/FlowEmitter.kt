package app.flow

import r0.r_2
import s0.b_2

class FlowEmitter(
    private val flow: b_2,
) : suspend (r_2) -> Unit {

    /**
     * Passes the scope straight to flow.a, with no buffering or context change.
     */
    override suspend fun invoke(scope: r_2) {
        flow.a(scope)
    }
}
