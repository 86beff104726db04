/*
 * Thin channel types over kotlinx Channel. BufferedChannel delegates every operation to a wrapped
 * channel, OverflowChannel builds that channel with an overflow policy, and ResumeHandler resumes
 * a waiting continuation when the channel closes.
 */
package channels

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

// Value of the top-level Companion; no member of it is called.
class ChannelCompanion

object ChannelFactory {
    // Capacity of a buffered channel when none is given.
    const val defaultCapacity: Int = 64
}

// Close handler that ends awaitClose's wait.
class ResumeHandler(private val continuation: CancellableContinuation<Unit?>) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // The close cause is ignored, so resume runs whether the channel closed normally or with
        // an error.
        continuation.resume(Unit)
    }
}

// A channel holding up to capacity elements; senders suspend when it is full.
open class BufferedChannel<E>(channel: Channel<E>) : Channel<E> by channel {
    constructor(capacity: Int) : this(Channel<E>(capacity))
}

// A channel of capacity elements that handles a full buffer by the given policy instead of suspending.
class OverflowChannel<E>(capacity: Int, onBufferOverflow: BufferOverflow) :
    BufferedChannel<E>(Channel<E>(capacity, onBufferOverflow))
