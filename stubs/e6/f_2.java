// Stand-in for kotlinx.coroutines' channel flow operator (internal there): the upstream flow kind 1 of e6.SharedSuspendLambda
// collects.
package e6;

import kotlinx.coroutines.flow.Flow;

public final class f_2 {

    public final Flow<Object> m;

    public f_2(Flow<Object> m) {
        this.m = m;
    }
}
