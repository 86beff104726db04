// Stand-in for DataStore's SimpleActor (its fields private there): what the actor loop of
// e6.SharedSuspendLambda (kind 8) reads.
package e2;

import androidx.datastore.core.AtomicInt;
import kotlinx.coroutines.CoroutineScope;

public final class SimpleActor {

    /** The scope whose job the loop checks. */
    public final CoroutineScope scope;
    /** Handles one message. */
    public final e6.SharedSuspendLambda consumeMessage;
    /** The queued messages. */
    public final c6.BufferedChannel messageQueue = new c6.BufferedChannel();
    /** How many queued messages are still to handle. */
    public final AtomicInt remainingMessages = new AtomicInt(0);

    /**
     * Unlike DataStore's, nothing here closes the queue when the scope's job ends.
     */
    public SimpleActor(CoroutineScope scope, e6.SharedSuspendLambda consumeMessage) {
        this.scope = scope;
        this.consumeMessage = consumeMessage;
    }
}
