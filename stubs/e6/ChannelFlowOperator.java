// Stand-in for kotlinx.coroutines' channel flow operator (internal there): the upstream flow kind 1 of
// e6.SharedSuspendLambda collects.
package e6;

import kotlinx.coroutines.flow.Flow;

public final class ChannelFlowOperator {

    public final Flow<Object> upstream;

    public ChannelFlowOperator(Flow<Object> upstream) {
        this.upstream = upstream;
    }
}
