// Stand-ins under the renamed names of kotlinx-coroutines-core flows that the app's flow code
// uses; each hands on to kotlinx-coroutines-core.
package s0

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.receiveAsFlow
import r0.r_2

typealias d_2 = FlowCollector<Any?>

/** A channel flow: its context b, capacity c, overflow policy d, and a producing its values. */
abstract class b_2(val b: CoroutineContext, val c: Int, val d: Int) {
    abstract suspend fun a(scope: r_2)
}

object h_2 {
    /** Emits what the channel yields; consume also cancels the channel when the collector ends. */
    suspend fun a(collector: d_2, channel: ReceiveChannel<Any?>, consume: Boolean) =
        collector.emitAll(if (consume) channel.consumeAsFlow() else channel.receiveAsFlow())
}
