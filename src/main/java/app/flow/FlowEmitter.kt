package app.flow

import kotlinx.coroutines.channels.ProducerScope

class FlowEmitter(
    private val flow: ChannelFlow,
) : suspend (ProducerScope<Any?>) -> Unit {

    /**
     * Passes the scope straight to flow.collectTo, with no buffering or context change.
     */
    override suspend fun invoke(scope: ProducerScope<Any?>) {
        flow.collectTo(scope)
    }
}
