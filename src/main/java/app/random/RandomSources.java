/*
 * Builds, once at class load, a shared default provider and one RandomSource instance; an unknown
 * API level (null) gets the platform source, the same as level 34 or above.
 */
package app.random;

import platformrandom.PlatformRandomSource;

import sdk.SdkInfo;

public abstract class RandomSources {

    public static final DefaultRandomSource provider;

    public static final RandomSource instance;

    static {
        provider = new DefaultRandomSource();
        Integer sdkInt = SdkInfo.apiLevel;
        // Below API 34 the thread-local fallback is used
        instance = (sdkInt == null || sdkInt >= 34) ? new PlatformRandomSource() : new PooledRandomSource();
    }

    public RandomSources() {
    }

    public RandomSources(int i) {
    }
}
