/*
 * Reads Build.VERSION.SDK_INT by reflection, once, when the class initialises, so the class still
 * loads without Android classes; a missing class, any other failure or a non-Integer value all
 * yield null.
 */
package sdk;

/**
 * The Android API level, or null when it can't be read (not on Android).
 */
public final class SdkInfo {
    public static final Integer apiLevel = read();

    private static Integer read() {
        try {
            Object level = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
            return level instanceof Integer ? (Integer) level : null;
        } catch (Throwable th) {
            return null;
        }
    }
}
