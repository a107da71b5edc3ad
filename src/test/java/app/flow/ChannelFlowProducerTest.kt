package app.flow

import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import r0.r_2
import s0.b_2

class ChannelFlowProducerTest {
    /** A channel flow that sends 1 to 5, then fails if asked to. */
    private class Counting(capacity: Int, overflow: Int, val failure: Exception? = null) : b_2(EmptyCoroutineContext, capacity, overflow) {
        var started = false

        override suspend fun a(scope: r_2) {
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
        for (capacity in listOf(-3, -2, 0, 2, Int.MAX_VALUE)) {
            assertEquals("capacity $capacity", listOf(1, 2, 3, 4, 5), collect(Counting(capacity, 1)))
        }
        for ((capacity, overflow) in listOf(-1 to 1, -2 to 2, 0 to 2)) {
            val seen = collect(Counting(capacity, overflow))
            assertEquals(seen.sortedBy { it as Int }, seen)
            assertEquals(5, seen.last())
        }
        val dropLatest = collect(Counting(2, 3))
        assertEquals(listOf(1, 2, 3, 4, 5).take(dropLatest.size), dropLatest)
    }

    @Test
    fun conflatedWithAnotherPolicyThrowsBeforeStarting() {
        val flow = Counting(-1, 2)
        assertThrows(IllegalArgumentException::class.java) { collect(flow) }
        assertFalse(flow.started)
    }

    @Test
    fun aFailingFlowFailsTheCollection() {
        val flow = Counting(-2, 1, IllegalStateException("producer failed"))
        assertEquals("producer failed", assertThrows(IllegalStateException::class.java) { collect(flow) }.message)
        assertTrue(flow.started)
    }
}
