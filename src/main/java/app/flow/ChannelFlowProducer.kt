/*
 * Turns a ChannelFlow into a running producer and forwards what it produces to a downstream
 * collector. The flow's capacity and overflow policy select a Channel. A ProducerCoroutine is
 * started over that channel, in the calling scope's context combined with the flow's own context.
 * It runs FlowEmitter, which hands the producer scope to flow.collectTo. The caller then suspends
 * in emitAll, relaying each value to the collector.
 */
package app.flow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.newCoroutineContext

class ChannelFlowProducer(
    private val collector: FlowCollector<Any?>,
    private val flow: ChannelFlow,
) : suspend (CoroutineScope) -> Unit {

    @OptIn(ExperimentalCoroutinesApi::class)
    override suspend fun invoke(scope: CoroutineScope) {
        val context = flow.context
        // Declared var only so that the -3 case below can be rewritten.
        var capacity = flow.capacity
        // -3, a capacity that has no public name in kotlinx-coroutines, is folded into BUFFERED
        // here, so both values take the same channel choice below.
        if (capacity == -3) {
            capacity = Channel.BUFFERED
        }
        val onBufferOverflow = flow.onBufferOverflow
        val collectToFun = FlowEmitter(flow)
        // When the policy is SUSPEND, the capacity is passed through. Otherwise BUFFERED and
        // RENDEZVOUS both become a one-slot channel with that policy, and explicit sizes keep
        // their size. For example, BUFFERED with DROP_LATEST gives Channel(1, DROP_LATEST), and 64
        // with DROP_OLDEST gives Channel(64, DROP_OLDEST). UNLIMITED ignores the policy.
        val channel: Channel<Any?> = when (capacity) {
            Channel.BUFFERED -> if (onBufferOverflow == BufferOverflow.SUSPEND) Channel(Channel.BUFFERED) else Channel(1, onBufferOverflow)
            Channel.CONFLATED -> {
                // CONFLATED accepts only the SUSPEND policy; any other policy throws before a
                // coroutine or channel is created.
                if (onBufferOverflow != BufferOverflow.SUSPEND) {
                    throw IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow")
                }
                Channel(1, BufferOverflow.DROP_OLDEST)
            }
            Channel.RENDEZVOUS -> if (onBufferOverflow == BufferOverflow.SUSPEND) Channel(Channel.RENDEZVOUS) else Channel(1, onBufferOverflow)
            Channel.UNLIMITED -> Channel(Channel.UNLIMITED)
            else -> if (onBufferOverflow == BufferOverflow.SUSPEND) Channel(capacity) else Channel(capacity, onBufferOverflow)
        }
        // newCoroutineContext merges the flow's context into the scope's context, so the producer
        // runs with the flow's dispatcher or other elements.
        val coroutine = ProducerCoroutine(scope.newCoroutineContext(context), channel)
        // ATOMIC start means the producer body cannot be cancelled before it begins executing; the
        // coroutine is passed as both receiver and scope for collectToFun.
        coroutine.start(CoroutineStart.ATOMIC, coroutine, collectToFun)
        // Suspends here, forwarding each value the producer sends to the collector.
        collector.emitAll(coroutine)
    }
}
