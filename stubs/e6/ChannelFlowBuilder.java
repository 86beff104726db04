// Stand-in for kotlinx.coroutines' channel flow builder (private there): the block kind 0 of
// e6.SharedSuspendLambda runs in a producer scope.
package e6;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.channels.ProducerScope;

public final class ChannelFlowBuilder {

    private final Function2<Object, Object, Object> block;

    /** block: a suspend (ProducerScope) -> Unit. */
    public ChannelFlowBuilder(Function2<Object, Object, Object> block) {
        this.block = block;
    }

    public final Object collectTo(ProducerScope<?> scope, Continuation<?> completion) {
        return this.block.invoke(scope, completion);
    }
}
