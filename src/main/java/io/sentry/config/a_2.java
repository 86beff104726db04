package io.sentry.config;

import java.util.Collections;
import java.util.List;

/** Small helpers shared by the app's Java and Kotlin files. */
public final class a_2 {

    /** A list holding just the given item. */
    public static List y(Object item) {
        return Collections.singletonList(item);
    }

    /** The Pigeon form of a Play Billing result. */
    public static v4.PlatformBillingResult n(r1.BillingResult billingResult) {
        return new v4.PlatformBillingResult(billingResult.responseCode, billingResult.debugMessage);
    }
}
