package channels

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class ChannelKtTest {
    // Sends 1..n without suspending, then takes what the channel kept.
    private fun keeps(channel: Channel<Any?>, n: Int): List<Any?> {
        (1..n).forEach { channel.trySend(it) }
        return generateSequence { channel.tryReceive().getOrNull() }.toList()
    }

    @Test
    fun createChannelKinds() = runBlocking {
        val rendezvous = createChannel(0)
        assertTrue(rendezvous.trySend(1).isFailure)
        launch { rendezvous.send(2) }
        assertEquals(2, rendezvous.receive())
        assertEquals(ChannelFactory.defaultCapacity, keeps(createChannel(-2), 100).size)
        assertEquals(listOf(3), keeps(createChannel(-1), 3))
        assertEquals(1000, keeps(createChannel(Int.MAX_VALUE), 1000).size)
        assertEquals(listOf(1, 2), keeps(createChannel(2), 3))
        assertEquals(listOf(2, 3), keeps(createChannel(2, BufferOverflow.DROP_OLDEST), 3))
        assertEquals(listOf(1, 2), keeps(createChannel(2, BufferOverflow.DROP_LATEST), 3))
        assertEquals(listOf(3), keeps(createChannel(0, BufferOverflow.DROP_OLDEST), 3))
        assertEquals(listOf(1), keeps(createChannel(-2, BufferOverflow.DROP_LATEST), 3))
        assertThrows(IllegalArgumentException::class.java) { createChannel(-1, BufferOverflow.DROP_LATEST) }
        Unit
    }

    @Test
    fun awaitClose2Exits() = runBlocking {
        val events = mutableListOf<String>()
        var scope: ProducerScope<Int>? = null
        val closed = produce<Int> {
            scope = this
            awaitClose2(this) { events += "block" }
            events += "closed"
        }
        yield()
        val refused = runCatching { awaitClose2(scope!!) { events += "refused" } }
        assertEquals("awaitClose() can only be invoked from the producer context", refused.exceptionOrNull()?.message)
        assertEquals(emptyList<String>(), events)
        scope!!.close()
        yield()
        assertEquals(listOf("block", "closed"), events)
        assertTrue(closed.receiveCatching().isClosed)
        val cancelled = produce<Int> {
            try {
                awaitClose2(this) { events += "block" }
            } catch (e: CancellationException) {
                events += "cancelled"
                throw e
            }
        }
        yield()
        cancelled.cancel()
        yield()
        assertEquals(listOf("block", "closed", "block", "cancelled"), events)
    }
}
