/*
 * Tests CallbackAdapter, one class whose constructors take a target, an integer kind and an
 * argument, and whose interface methods act on them. The paths covered are converting billing
 * product details, reading app info values, showing feedback on shake, filling propagation
 * baggage, clearing a scope's transaction and reading JSON numbers. Each test builds the adapter
 * with the objects its path needs and checks what it returned, sent or changed. The shake test
 * initialises the global Sentry instance and closes it in finally, so later tests do not see that
 * state.
 */
package scheduling;

import static org.junit.Assert.*;

import a5.ValueExtractor;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import b2.EventBuilder;
import c0.InstallmentPlan;
import io.sentry.*;
import io.sentry.android.core.SentryUserFeedbackDialog;
import io.sentry.android.core.FeedbackShakeIntegration;
import io.sentry.android.core.internal.gestures.GestureListener;
import io.sentry.protocol.SentryId;
import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.*;
import o4.PricingPhases;
import o4.QueryResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import q3.KeyValue;
import r1.*;
import v4.*;

@RunWith(RobolectricTestRunner.class)
public class CallbackAdapterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds pricing phases that differ only in recurrence mode, the field whose conversion is
     * under test.
     */
    private static PricingPhase phase(int mode) {
        return new PricingPhase(3, mode, 990_000, "P1M", "$0.99", "USD");
    }

    /**
     * The converted counterpart of phase, as expected in the sent result.
     */
    private static PlatformPricingPhase platformPhase(PlatformRecurrenceMode mode) {
        return new PlatformPricingPhase(3, mode, 990_000, "P1M", "$0.99", "USD");
    }

    @Test
    public void onProductDetailsCachesConvertsAndSendsOnce() {
        OneTimeOffer offer = new OneTimeOffer(1_000_000, "$1", "USD");
        // The null offer is dropped in the conversion, and the first offer also fills the
        // single-offer field.
        ProductDetails inapp = new ProductDetails("coins", "inapp", "Coins", "coins", "100 coins", new ArrayList<>(Arrays.asList(offer, null)), null);
        // Recurrence modes 1, 2 and 7 are expected to come out as infinite, finite and
        // non-recurring.
        SubscriptionOffer subOffer = new SubscriptionOffer("monthly", null, "token", new ArrayList<>(List.of("intro")),
                new PricingPhases(new ArrayList<>(List.of(phase(1), phase(2), phase(7)))), new InstallmentPlan(12, 6));
        ProductDetails subs = new ProductDetails("pro", "subs", "Pro", "pro", "all", null, List.of(subOffer));
        // A product type other than inapp or subs is converted as INAPP.
        ProductDetails other = new ProductDetails("x", "other", "X", "x", "", null, null);
        BillingManager manager = new BillingManager();
        List<Object> sent = new ArrayList<>();
        // Converts the query result, caches every fetched product by id and sends the converted
        // result once to the callback; unfetched products are converted but not cached.
        new CallbackAdapter(manager, 0, (ResultCallback) sent::add).onProductDetails(new BillingResult(0, "ok"),
                new QueryResult(List.of(inapp, subs, other), List.of(new UnfetchedProduct("gone"))));

        PlatformOneTimeOffer platformOffer = new PlatformOneTimeOffer(1_000_000, "$1", "USD");
        PlatformSubscriptionOffer platformSub = new PlatformSubscriptionOffer("monthly", null, "token", List.of("intro"),
                List.of(platformPhase(PlatformRecurrenceMode.INFINITE_RECURRING), platformPhase(PlatformRecurrenceMode.FINITE_RECURRING),
                        platformPhase(PlatformRecurrenceMode.NON_RECURRING)), new PlatformInstallmentPlan(12, 6));
        assertEquals(List.of(new PlatformProductDetailsResult(new PlatformBillingResult(0, "ok"), List.of(
                new PlatformProductDetails("100 coins", "coins", "coins", PlatformProductType.INAPP, "Coins", platformOffer, List.of(platformOffer), null),
                new PlatformProductDetails("all", "pro", "pro", PlatformProductType.SUBS, "Pro", null, null, List.of(platformSub)),
                new PlatformProductDetails("", "x", "x", PlatformProductType.INAPP, "X", null, null, null)),
                List.of(new PlatformUnfetchedProduct("gone")))), sent);
        // The cache holds the original product object.
        assertSame(subs, manager.productDetailsCache.get("pro"));
        assertEquals(3, manager.productDetailsCache.size());

        sent.clear();
        // A failed query with null lists still sends one result, with empty lists in place of the
        // nulls.
        new CallbackAdapter(manager, 0, (ResultCallback) sent::add).onProductDetails(new BillingResult(6, "down"), new QueryResult(null, null));
        assertEquals(List.of(new PlatformProductDetailsResult(new PlatformBillingResult(6, "down"), List.of(), List.of())), sent);
    }

    private String appInfo(int kind, EventBuilder container) {
        // collectAppInfo reads the Context from the container's components and returns the
        // extractor's value under the adapter's name.
        KeyValue pair = (KeyValue) new CallbackAdapter("name", 0, new ValueExtractor(kind)).collectAppInfo(container);
        assertEquals("name", pair.name);
        return pair.value;
    }

    @Test
    public void collectAppInfoReadsSdksDeviceFormAndInstaller() {
        EventBuilder container = new EventBuilder(null, 0, null, new HashMap<>());
        // Registers the application as the Context the extractors read.
        container.components.put(Context.class, app);
        app.getApplicationInfo().targetSdkVersion = 34;
        app.getApplicationInfo().minSdkVersion = 24;
        assertEquals("34", appInfo(4, container));
        assertEquals("24", appInfo(5, container));
        // Kind 6 gives an empty string while no device form feature is set.
        assertEquals("", appInfo(6, container));
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.type.embedded", true);
        assertEquals("embedded", appInfo(6, container));
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.type.watch", true);
        // With both features set, watch wins over embedded.
        assertEquals("watch", appInfo(6, container));
        assertEquals("", appInfo(7, container));
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "store/app x");
        // The slash and the space in the installer name become underscores; kind 7 is empty while
        // no installer is set.
        assertEquals("store_app_x", appInfo(7, container));
    }

    @Test
    public void shakeShowsFeedbackOnLiveActivityUnlessShakeIsEnabled() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Initialising Sentry provides the feedback options whose shake controller is swapped
        // below.
        Sentry.init(options -> options.setDsn("https://key@sentry.invalid/1"));
        try {
            // An empty weak reference means there is no activity, so this shake shows nothing.
            new CallbackAdapter(new FeedbackShakeIntegration(app), 0, new WeakReference<>(null)).onShake();
            SentryFeedbackOptions feedback = Sentry.getCurrentScopes().getOptions().getFeedbackOptions();
            SentryFeedbackOptions.IShakeController controller = feedback.getShakeController();
            // A controller proxy that answers true to every method keeps the next shake from
            // showing a dialog.
            feedback.setShakeController((SentryFeedbackOptions.IShakeController) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[]{SentryFeedbackOptions.IShakeController.class}, (proxy, method, args) -> true));
            new CallbackAdapter(new FeedbackShakeIntegration(app), 0, new WeakReference<>(activity)).onShake();
            assertNull(ShadowDialog.getLatestDialog());

            feedback.setShakeController(controller);
            // With the original controller restored, the shake shows a SentryUserFeedbackDialog on
            // the live activity.
            new CallbackAdapter(new FeedbackShakeIntegration(app), 0, new WeakReference<>(activity)).onShake();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof SentryUserFeedbackDialog && dialog.isShowing());
            activity.finish();
            // A finished activity gets no new dialog, so only the first one was ever shown.
            new CallbackAdapter(new FeedbackShakeIntegration(app), 0, new WeakReference<>(activity)).onShake();
            assertEquals(1, ShadowDialog.getShownDialogs().size());
        } finally {
            Sentry.close();
        }
    }

    @Test
    public void propagationContextBaggageIsFilledOnceThenFrozen() {
        SentryOptions options = new SentryOptions();
        options.setDsn("https://key@o7.ingest.sentry.io/1");
        options.setRelease("1.0");
        Scope scope = new Scope(options);
        SentryId replay = new SentryId();
        scope.setReplayId(replay);
        PropagationContext passed = new PropagationContext();
        // The adapter holds the scope and the options; accept fills the passed context's baggage
        // from them.
        CallbackAdapter adapter = new CallbackAdapter(scope, 0, options);
        // The baggage takes the scope's trace id, the public key and organisation id from the DSN,
        // and the scope's replay id, and is then frozen.
        adapter.accept(passed);
        Baggage baggage = passed.getBaggage();
        assertEquals(scope.getPropagationContext().getTraceId().toString(), baggage.getTraceId());
        assertEquals("key", baggage.getPublicKey());
        assertEquals(replay.toString(), baggage.getReplayId());
        assertEquals("7", baggage.getOrgId());
        assertFalse(baggage.isMutable());
        options.setRelease("2.0");
        // Frozen baggage is not refilled, so the release stays 1.0 even after the options change.
        adapter.accept(passed);
        assertEquals("1.0", baggage.getRelease());
    }

    @Test
    public void transactionCallbacksClearOnlyTheirOwnTransaction() {
        Scope scope = new Scope(new SentryOptions());
        SentryTracer mine = new SentryTracer(new TransactionContext("mine", "ui"), NoOpScopes.getInstance());
        SentryTracer other = new SentryTracer(new TransactionContext("other", "ui"), NoOpScopes.getInstance());
        GestureListener listener = new GestureListener();
        listener.activeTransaction = mine;
        // Kinds 4 and 6 compare the scope's transaction with the captured tracer; kind 7 compares
        // it with the listener's activeTransaction.
        for (CallbackAdapter clear : List.of(new CallbackAdapter(mine, 4, scope), new CallbackAdapter(mine, 6, scope), new CallbackAdapter(listener, 7, scope))) {
            scope.setTransaction(other);
            // Another transaction is left in place.
            scope.withTransaction(clear);
            assertSame(other, scope.getTransaction());
            scope.setTransaction(mine);
            // Only the matching transaction is cleared.
            scope.withTransaction(clear);
            assertNull(scope.getTransaction());
        }
    }

    private static Object number(String json) throws IOException {
        // Reads one JSON value through the JSON reader the adapter wraps.
        return new CallbackAdapter(null, 0, new JsonObjectReader(new StringReader(json))).nextValue();
    }

    @Test
    public void nextValueReadsWholeNumbersInIntRangeAsInteger() throws IOException {
        assertEquals(3, number("3.0"));
        assertEquals(-7, number("-7"));
        assertEquals(3.5, number("3.5"));
        // 1e10 is a whole number but lies outside int range, so it stays a Double; 3.0 fits in an
        // int and becomes the Integer 3.
        assertEquals(1e10, number("1e10"));
    }
}
