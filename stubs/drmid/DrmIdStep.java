// Stand-in for a DRM id step (merged by the build; no served jar has it): kind 7 of e6.SharedSuspendLambda runs
// it with its DrmIdScope.
package drmid;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

public final class DrmIdStep {

    private final Function2<Object, Object, Object> step;

    /** step: a suspend (DrmIdScope) -> Unit. */
    public DrmIdStep(Function2<Object, Object, Object> step) {
        this.step = step;
    }

    public static Object run(DrmIdStep target, DrmIdScope scope, Continuation<?> completion) {
        return target.step.invoke(scope, completion);
    }
}
