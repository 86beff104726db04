// Stand-in for DataStore's SimpleActor (its fields private there): what the actor loop of e6.SharedSuspendLambda (kind 8) reads.
package e2;

import kotlinx.coroutines.CoroutineScope;

public final class a_2 {

    /** The scope whose job the loop checks. */
    public final CoroutineScope b;
    /** Handles one message. */
    public final e6.SharedSuspendLambda l;
    /** The queued messages. */
    public final c6.BufferedChannel m = new c6.BufferedChannel();
    /** How many queued messages are still to handle. */
    public final a4.a_2 n = new a4.a_2();

    public a_2(CoroutineScope scope, e6.SharedSuspendLambda consumer) {
        this.b = scope;
        this.l = consumer;
    }
}
