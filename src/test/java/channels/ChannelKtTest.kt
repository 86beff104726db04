/*
 * Checks the package's createChannel and awaitClose helpers on a single runBlocking thread.
 * createChannel is driven through keeps, which fills a channel without suspending and reads back
 * what it kept, so each capacity and overflow policy shows up as a plain list. awaitClose is
 * checked three ways: it refuses a caller outside the producer, and it runs its block both when
 * the producer's channel is closed and when the producer is cancelled. Ordering rests on yield,
 * which lets a launched producer run up to its suspension before the test goes on.
 */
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
        // Reading stops at the first empty tryReceive, since getOrNull gives null there; with only
        // non-null Ints sent, that null marks the end of what the channel held.
        return generateSequence { channel.tryReceive().getOrNull() }.toList()
    }

    @Test
    fun createChannelKinds() = runBlocking {
        val rendezvous = createChannel(Channel.RENDEZVOUS)
        // No receiver is waiting, so a rendezvous channel refuses a send that may not suspend.
        assertTrue(rendezvous.trySend(1).isFailure)
        // The launched send suspends until the receive below meets it; both run on the one
        // runBlocking thread.
        launch { rendezvous.send(2) }
        assertEquals(2, rendezvous.receive())
        // Holds only while defaultCapacity is at most 100: the first defaultCapacity sends fit and
        // the rest fail.
        assertEquals(ChannelFactory.defaultCapacity, keeps(createChannel(Channel.BUFFERED), 100).size)
        assertEquals(listOf(3), keeps(createChannel(Channel.CONFLATED), 3))
        assertEquals(1000, keeps(createChannel(Channel.UNLIMITED), 1000).size)
        // Capacity 2 with the default suspending policy: trySend of 3 fails, so 1 and 2 stay.
        assertEquals(listOf(1, 2), keeps(createChannel(2), 3))
        // With DROP_OLDEST, sending 3 pushes 1 out; with DROP_LATEST on the next line, 3 itself is
        // discarded.
        assertEquals(listOf(2, 3), keeps(createChannel(2, BufferOverflow.DROP_OLDEST), 3))
        assertEquals(listOf(1, 2), keeps(createChannel(2, BufferOverflow.DROP_LATEST), 3))
        // A rendezvous capacity with DROP_OLDEST acts as a one-slot buffer and keeps only the last
        // value.
        assertEquals(listOf(3), keeps(createChannel(Channel.RENDEZVOUS, BufferOverflow.DROP_OLDEST), 3))
        // BUFFERED with a dropping policy is expected to give one slot here, so 2 and 3 are
        // dropped.
        assertEquals(listOf(1), keeps(createChannel(Channel.BUFFERED, BufferOverflow.DROP_LATEST), 3))
        // A conflated channel combined with DROP_LATEST is rejected instead of built.
        assertThrows(IllegalArgumentException::class.java) { createChannel(Channel.CONFLATED, BufferOverflow.DROP_LATEST) }
        // Makes the function's value Unit; otherwise the last expression would be assertThrows'
        // Throwable, and JUnit runs only void test methods.
        Unit
    }

    @Test
    fun awaitCloseExits() = runBlocking {
        val events = mutableListOf<String>()
        var scope: ProducerScope<Int>? = null
        val closed = produce<Int> {
            scope = this
            awaitClose(this) { events += "block" }
            events += "closed"
        }
        // Lets the producer start, record its scope and suspend inside awaitClose.
        yield()
        // Called from the test's own coroutine, not the producer's, so it fails before running its
        // block, which is why events stays empty.
        val refused = runCatching { awaitClose(scope!!) { events += "refused" } }
        assertEquals("awaitClose() can only be invoked from the producer context", refused.exceptionOrNull()?.message)
        assertEquals(emptyList<String>(), events)
        // Closing the producer's channel wakes awaitClose, which runs its block before the
        // producer body goes on to add closed.
        scope!!.close()
        yield()
        assertEquals(listOf("block", "closed"), events)
        assertTrue(closed.receiveCatching().isClosed)
        val cancelled = produce<Int> {
            try {
                awaitClose(this) { events += "block" }
            } catch (e: CancellationException) {
                events += "cancelled"
                throw e
            }
        }
        yield()
        // Cancelling runs the block and then rethrows the CancellationException, so block comes
        // before cancelled.
        cancelled.cancel()
        yield()
        assertEquals(listOf("block", "closed", "block", "cancelled"), events)
    }
}
