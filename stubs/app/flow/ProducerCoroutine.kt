// Stand-in for kotlinx-coroutines-core's internal ProducerCoroutine, built on its public API.
package app.flow

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch

/**
 * The producer coroutine: read as a channel, it yields what block sends into it, and it is closed
 * when block ends (with block's failure, if any). Cancelling it cancels block.
 */
class ProducerCoroutine(context: CoroutineContext, private val buffer: Channel<Any?>) : ProducerScope<Any?>, Channel<Any?> by buffer {
    /**
     * Unlike the library's ProducerCoroutine, which is itself a Job, this one holds a separate Job
     * and launches block under it.
     */
    private val job = Job(context[Job])
    override val coroutineContext: CoroutineContext = context + job
    override val channel: SendChannel<Any?> get() = this

    fun start(start: CoroutineStart, receiver: ProducerCoroutine, block: suspend (ProducerScope<Any?>) -> Unit) {
        CoroutineScope(coroutineContext).launch(start = start) { block(receiver) }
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
