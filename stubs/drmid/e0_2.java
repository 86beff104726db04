// Stand-in for a DRM id step (merged by the build; no served jar has it): kind 7 of e6.SharedSuspendLambda runs it with its p0_2.
package drmid;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

public final class e0_2 {

    private final Function2<Object, Object, Object> step;

    /** step: a suspend (p0_2) -> Unit. */
    public e0_2(Function2<Object, Object, Object> step) {
        this.step = step;
    }

    public static Object b(e0_2 target, p0_2 api, Continuation<?> completion) {
        return target.step.invoke(api, completion);
    }
}
