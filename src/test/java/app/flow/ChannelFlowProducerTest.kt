/*
 * Checks that ChannelFlowProducer drains a ChannelFlow into a FlowCollector for each capacity and
 * overflow choice. It also checks that a conflated capacity paired with a non-suspending policy is
 * refused before the producer runs, and that a producer's exception reaches the caller. Counting
 * is the producer side: its collectTo sends 1 to 5 through the ProducerScope. collect runs the
 * producer inside runBlocking, so by the time it returns every value has reached the list or an
 * exception has been thrown.
 */
package app.flow

import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.BufferOverflow.DROP_LATEST
import kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST
import kotlinx.coroutines.channels.BufferOverflow.SUSPEND
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ChannelFlowProducerTest {
    /** A channel flow that sends 1 to 5, then fails if asked to. */
    private class Counting(capacity: Int, overflow: BufferOverflow, val failure: Exception? = null) : ChannelFlow(EmptyCoroutineContext, capacity, overflow) {
        /**
         * Set on entry to collectTo, so a test can tell whether the producer ever ran.
         */
        var started = false

        override suspend fun collectTo(scope: ProducerScope<Any?>) {
            started = true
            for (value in 1..5) scope.send(value)
            failure?.let { throw it }
        }
    }

    private fun collect(flow: Counting): List<Any?> {
        val seen = mutableListOf<Any?>()
        runBlocking { ChannelFlowProducer(FlowCollector { seen += it }, flow).invoke(this) }
        return seen
    }

    @Test
    fun valuesReachTheCollectorInOrderForEachChannelChoice() {
        // With SUSPEND and no conflation nothing may be lost, so every one of these capacities
        // must deliver the full sequence.
        for (capacity in listOf(-3, -2, 0, 2, Int.MAX_VALUE)) {
            assertEquals("capacity $capacity", listOf(1, 2, 3, 4, 5), collect(Counting(capacity, SUSPEND)))
        }
        // Capacity -1, which these tests treat as conflated, and DROP_OLDEST may discard earlier
        // values, so only ascending order and a final 5 are checked.
        for ((capacity, overflow) in listOf(-1 to SUSPEND, -2 to DROP_OLDEST, 0 to DROP_OLDEST)) {
            val seen = collect(Counting(capacity, overflow))
            assertEquals(seen.sortedBy { it as Int }, seen)
            assertEquals(5, seen.last())
        }
        // DROP_LATEST discards the newest sends while the buffer of 2 is full, so what arrives
        // must be a prefix of 1 to 5, such as [1, 2, 3].
        val dropLatest = collect(Counting(2, DROP_LATEST))
        assertEquals(listOf(1, 2, 3, 4, 5).take(dropLatest.size), dropLatest)
    }

    @Test
    fun conflatedWithAnotherPolicyThrowsBeforeStarting() {
        val flow = Counting(-1, DROP_OLDEST)
        // The combination is refused up front, so started stays false.
        assertThrows(IllegalArgumentException::class.java) { collect(flow) }
        assertFalse(flow.started)
    }

    @Test
    fun aFailingFlowFailsTheCollection() {
        val flow = Counting(-2, SUSPEND, IllegalStateException("producer failed"))
        // The producer's own exception type and message reach the caller, and started shows
        // collectTo had begun.
        assertEquals("producer failed", assertThrows(IllegalStateException::class.java) { collect(flow) }.message)
        assertTrue(flow.started)
    }
}
