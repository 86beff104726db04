/*
 * Hands out ThreadLocalRandom's per-thread instance as the RandomSource, so callers share no
 * Random and need no locking.
 */
package platformrandom;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import app.random.RandomSource;

/**
 * The platform's own per-thread Random.
 */
public final class PlatformRandomSource extends RandomSource {
    @Override
    public final Random getRandom() {
        return ThreadLocalRandom.current();
    }
}
