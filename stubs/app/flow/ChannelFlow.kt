// Stand-in for kotlinx-coroutines-core's ChannelFlow, whose collectTo is protected there: a flow
// that a caller hands in, with its context, capacity and overflow policy, producing its values
// into the scope it is given.
package app.flow

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.ProducerScope

/**
 * Unlike kotlinx-coroutines' ChannelFlow, this stub is not generic and is not itself a Flow, so it
 * has no collect, only collectTo.
 */
abstract class ChannelFlow(val context: CoroutineContext, val capacity: Int, val onBufferOverflow: BufferOverflow) {
    abstract suspend fun collectTo(scope: ProducerScope<Any?>)
}
