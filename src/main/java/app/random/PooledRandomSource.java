/*
 * Supplies a Random for each calling thread, creating it on that thread's first getRandom call and
 * reusing it after that.
 */
package app.random;

import java.util.Random;

import kotlin.jvm.internal.Intrinsics;

public final class PooledRandomSource extends RandomSource {

    // Holds one Random per thread
    public final ThreadLocal<Random> threadLocal = ThreadLocal.withInitial(Random::new);

    @Override
    public final Random getRandom() {
        Random random = this.threadLocal.get();
        Intrinsics.checkNotNullExpressionValue(random, "get(...)");
        return random;
    }
}
