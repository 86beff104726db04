/*
 * Holds two channel helpers. awaitClose suspends a producer coroutine until its channel is closed
 * or the wait is cancelled, and then runs a cleanup block. createChannel picks a channel
 * implementation and buffer size from a capacity constant and an overflow policy.
 */
package channels

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.suspendCancellableCoroutine

val Companion: ChannelCompanion = ChannelCompanion()

suspend fun awaitClose(scope: ProducerScope<*>, block: Function0<Unit>): Unit {
    // The current coroutine's Job must be the producer scope object itself. A call from any other
    // coroutine fails at once, before anything suspends.
    if (coroutineContext[Job] !== scope) {
        throw IllegalStateException("awaitClose() can only be invoked from the producer context")
    }
    try {
        suspendCancellableCoroutine<Unit?> { continuation ->
            scope.invokeOnClose(ResumeHandler(continuation))
        }
    } finally {
        // Because this is in finally, the block runs both when the close handler resumes the wait
        // and when the wait is cancelled.
        block.invoke()
    }
}

// Capacity -2 is buffered, -1 conflated, 0 rendezvous and Int.MAX_VALUE unlimited.
fun createChannel(capacity: Int, onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND): BufferedChannel<Any?> {
    if (capacity != Channel.BUFFERED) {
        if (capacity != Channel.CONFLATED) {
            if (capacity != Channel.RENDEZVOUS) {
                // For any other capacity, SUSPEND gives a plain buffered channel and other
                // policies give an overflow channel. For example, 5 with DROP_OLDEST gives
                // OverflowChannel(5, DROP_OLDEST).
                if (capacity != Channel.UNLIMITED) {
                    if (onBufferOverflow == BufferOverflow.SUSPEND) {
                        return BufferedChannel<Any?>(capacity,)
                    }
                    return OverflowChannel<Any?>(capacity, onBufferOverflow,)
                }
                return BufferedChannel<Any?>(Channel.UNLIMITED)
            }
            if (onBufferOverflow == BufferOverflow.SUSPEND) {
                return BufferedChannel<Any?>(Channel.RENDEZVOUS)
            }
            // A rendezvous channel has no buffer to drop from, so a non-suspending policy is given
            // a single slot instead.
            return OverflowChannel<Any?>(1, onBufferOverflow,)
        }
        if (onBufferOverflow != BufferOverflow.SUSPEND) {
            throw IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow")
        }
        // Conflated means one slot in which each new value replaces the held one.
        return OverflowChannel<Any?>(1, BufferOverflow.DROP_OLDEST,)
    }
    if (onBufferOverflow == BufferOverflow.SUSPEND) {
        return BufferedChannel<Any?>(ChannelFactory.defaultCapacity,)
    }
    return OverflowChannel<Any?>(1, onBufferOverflow,)
}
