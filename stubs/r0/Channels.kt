// Stand-ins under the renamed names of kotlinx-coroutines-core channels that the app's flow code
// uses; each hands on to kotlinx-coroutines-core. Enum arguments are ordinal + 1.
package r0

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch

typealias r_2 = ProducerScope<Any?>

object f_2 {
    /** Asks Channel() for its default buffer size. */
    const val b = Channel.BUFFERED
}

/** A channel of the given capacity; overflow 1 SUSPEND, 2 DROP_OLDEST, 3 DROP_LATEST. */
open class c_2(capacity: Int, overflow: Int = 1) :
    Channel<Any?> by Channel(capacity, BufferOverflow.entries[overflow - 1])

class n_2(capacity: Int, overflow: Int) : c_2(capacity, overflow)

/**
 * The producer coroutine: read as a channel, it yields what block sends into it, and it is closed
 * when block ends (with block's failure, if any). Cancelling it cancels block.
 */
class q_2(context: CoroutineContext, private val buffer: c_2) : ProducerScope<Any?>, Channel<Any?> by buffer {
    private val job = Job(context[Job])
    override val coroutineContext: CoroutineContext = context + job
    override val channel: SendChannel<Any?> get() = this

    /** start: 1 DEFAULT, 2 LAZY, 3 ATOMIC, 4 UNDISPATCHED. */
    fun K(start: Int, receiver: q_2, block: suspend (r_2) -> Unit) {
        CoroutineScope(coroutineContext).launch(start = CoroutineStart.entries[start - 1]) { block(receiver) }
            .invokeOnCompletion { cause ->
                buffer.close(cause)
                job.complete()
            }
    }

    override fun cancel(cause: CancellationException?) {
        buffer.cancel(cause)
        job.cancel(cause)
    }
}
