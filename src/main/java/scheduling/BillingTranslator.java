/*
 * Copies only the response code and the debug message of a BillingResult into a new
 * v4.PlatformBillingResult; the private constructor keeps the class static-only.
 */
package scheduling;

/** Converts Play Billing results to their Pigeon platform form. */
public final class BillingTranslator {

    private BillingTranslator() {
    }

    /** The Pigeon form of a Play Billing result. */
    public static v4.PlatformBillingResult fromBillingResult(r1.BillingResult billingResult) {
        return new v4.PlatformBillingResult(billingResult.responseCode, billingResult.debugMessage);
    }
}
