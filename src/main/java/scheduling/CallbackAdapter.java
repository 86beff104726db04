/*
 * Bundles two captured objects and a kind code into one callback that can be handed to many
 * unrelated interfaces. Its uses cover event-store deletes, dropped-event metrics, batched event
 * loading with metadata, shake handling, billing product-details conversion, Sentry baggage and
 * transaction callbacks, JSON number reading and app-info collection. Each interface method casts
 * first and second to the types it needs. Methods with several uses switch on kind to choose the
 * casts and behavior. The fields are final, so each instance serves one purpose, and calling a
 * method whose casts don't match it throws ClassCastException.
 */
package scheduling;

import a4.UiTask;

import a5.ValueExtractor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import b2.EventBuilder;
import b2.EventInternal;

import c0.InstallmentPlan;

import com.google.firebase.FirebaseCommonRegistrar;

import e2.DropReason;

import e3.AppInfoFactory;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

import g2.TransactionCallback;

import i2.DatabaseFunction;
import i2.EventStore;
import i2.MetadataEntry;
import i2.PersistedEvent;
import i2.StoreConfig;

import io.sentry.IScope;
import io.sentry.ITransaction;
import io.sentry.JsonObjectReader;
import io.sentry.PropagationContext;
import io.sentry.Scope;
import io.sentry.ScopeCallback;
import io.sentry.Sentry;
import io.sentry.SentryOptions;
import io.sentry.android.core.ActivityLifecycleIntegration;
import io.sentry.android.core.FeedbackShakeIntegration;
import io.sentry.android.core.SentryShakeDetector;
import io.sentry.flutter.SentryFlutterPlugin;
import io.sentry.NextValue;
import io.sentry.SentryTracer;

import j2.CriticalSection;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import o4.PricingPhases;
import o4.QueryResult;

import q3.KeyValue;

import r1.BillingResult;
import r1.OneTimeOffer;
import r1.PricingPhase;
import r1.ProductDetails;
import r1.SubscriptionOffer;
import r1.UnfetchedProduct;

import kotlin.jvm.internal.Intrinsics;

import v4.BillingManager;
import v4.PlatformBillingResult;
import v4.PlatformInstallmentPlan;
import v4.PlatformOneTimeOffer;
import v4.PlatformPricingPhase;
import v4.PlatformProductDetails;
import v4.PlatformProductDetailsResult;
import v4.PlatformProductType;
import v4.PlatformRecurrenceMode;
import v4.PlatformSubscriptionOffer;
import v4.PlatformUnfetchedProduct;
import v4.ResultCallback;
import v4.ResultSender;

import com.google.android.datatransport.Priority;

public final class CallbackAdapter implements CriticalSection, DatabaseFunction, NextValue, Scope.IWithTransaction, ScopeCallback, SentryShakeDetector.Listener,
        Scope.IWithPropagationContext, AppInfoFactory {
    /**
     * Chooses the branch in call, accept(ITransaction) and run. The other methods ignore it.
     */
    public final int kind;
    /**
     * Captured values whose types depend on the invoked method; nextValue reads only second.
     */
    public final Object first;
    public final Object second;

    public CallbackAdapter(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public Object call() {
        // Kind 0 deletes stored events by id; any other kind reports dropped-event counts.
        switch (this.kind) {
            case 0: {
                TransportRuntime transportRuntime = (TransportRuntime) this.first;
                Iterable iterable = (Iterable) this.second;
                EventStore eventStore = (EventStore) transportRuntime.eventStore;
                // An empty iterable runs no statement, so the delete happens only when there is at
                // least one id for the IN list.
                if (iterable.iterator().hasNext()) {
                    String statement = "DELETE FROM events WHERE _id in " + EventStore.toIdList(iterable);
                    eventStore.getDb().compileStatement(statement).execute();
                }
                return null;
            }
            default: {
                TransportRuntime transportRuntime = (TransportRuntime) this.first;
                // second maps a log source name to a dropped count. Each entry is reported once
                // with reason INVALID_PAYLOD and the int count widened to long; e.g. an entry
                // "src" to 3 records 3 drops for "src".
                for (Map.Entry entry : (Set<Map.Entry>) ((HashMap) this.second).entrySet()) {
                    long count = ((Integer) entry.getValue()).intValue();
                    String key = (String) entry.getKey();
                    transportRuntime.metricsStore.recordLogEventDropped(count, DropReason.INVALID_PAYLOD, key);
                }
                return null;
            }
        }
    }

    /**
     * Receives the open database as obj (EventLookupCallable passes this to
     * eventStore.inTransaction). It returns events for the requested context, topped up from other
     * priorities up to config.loadBatchSize, with each event's stored metadata attached.
     */
    @Override
    public Object apply(Object obj) {
        EventStore eventStore = (EventStore) this.first;
        b2.TransportContext transportContext = (b2.TransportContext) this.second;
        SQLiteDatabase database = (SQLiteDatabase) obj;
        StoreConfig config = eventStore.config;
        // The requested priority is loaded first, with the whole batch size as its limit.
        ArrayList loadedEvents = eventStore.loadEvents(database, transportContext, config.loadBatchSize);
        // Leftover room is filled from each other priority in Priority.values() order, keeping
        // backend name and extras. E.g. batch 200 with 150 loaded leaves 50 for the next priority;
        // once 200 are loaded the loop stops.
        for (Priority priority : Priority.values()) {
            // Skips the requested priority so its events are not loaded twice.
            if (priority != transportContext.priority) {
                int remaining = config.loadBatchSize - loadedEvents.size();
                if (remaining <= 0) {
                    break;
                }
                b2.TransportContext.Builder builder = b2.TransportContext.builder();
                builder.setBackendName(transportContext.backendName);
                if (priority == null) {
                    throw new NullPointerException("Null priority");
                }
                builder.priority = priority;
                builder.extras = transportContext.extras;
                loadedEvents.addAll(eventStore.loadEvents(database, builder.build(), remaining));
            }
        }
        // Maps event id to the set of its metadata name/value entries.
        HashMap metadataByEvent = new HashMap<>();
        // Builds the id list with commas only between ids, e.g. ids 4, 7, 9 give event_id IN
        // (4,7,9).
        StringBuilder selection = new StringBuilder("event_id IN (");
        for (int i = 0; i < loadedEvents.size(); i++) {
            selection.append(((PersistedEvent) loadedEvents.get(i)).id);
            if (i < loadedEvents.size() - 1) {
                selection.append(',');
            }
        }
        selection.append(')');
        // Columns are read by position: 0 is the event id, 1 the name, 2 the value.
        Cursor query = database.query("event_metadata", new String[]{"event_id", "name", "value"}, selection.toString(), null, null, null, null);
        try {
            while (query.moveToNext()) {
                long eventId = query.getLong(0);
                Set metadataEntries = (Set) metadataByEvent.get(eventId);
                if (metadataEntries == null) {
                    metadataEntries = new HashSet<>();
                    metadataByEvent.put(eventId, metadataEntries);
                }
                metadataEntries.add(new MetadataEntry(query.getString(1), query.getString(2)));
            }
        } finally {
            query.close();
        }
        // Events with metadata are rebuilt with every entry added and replaced in place through
        // the iterator, keeping list order, id and transport context. Events without metadata stay
        // as loaded.
        ListIterator listIterator = loadedEvents.listIterator();
        while (listIterator.hasNext()) {
            PersistedEvent next = (PersistedEvent) listIterator.next();
            long eventId = next.id;
            if (metadataByEvent.containsKey(eventId)) {
                EventBuilder eventBuilder = next.event.toBuilder();
                for (MetadataEntry entry : (Set<MetadataEntry>) metadataByEvent.get(eventId)) {
                    eventBuilder.addMetadata(entry.name, entry.value);
                }
                b2.TransportContext eventContext = next.transportContext;
                EventInternal event = eventBuilder.build();
                listIterator.set(new PersistedEvent(eventId, eventContext, event));
            }
        }
        return loadedEvents;
    }

    @Override
    public void onShake() {
        FeedbackShakeIntegration integration = (FeedbackShakeIntegration) this.first;
        Reference reference = (WeakReference) this.second;
        // Acts only when the current scopes' shake controller reports isOnShakeEnabled as false.
        if (!Sentry.getCurrentScopes().getOptions().getFeedbackOptions().getShakeController().isOnShakeEnabled()) {
            // The activity is held weakly and may already be collected. Work goes to its UI thread
            // only while it exists and is neither finishing nor destroyed.
            Activity activity = (Activity) reference.get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                activity.runOnUiThread(new UiTask(integration, 13, activity));
            }
        }
    }

    /**
     * Handles a product-details query. It caches each returned detail by product id in
     * billingManager and converts the billing result, products and unfetched products into
     * platform objects. It then sends them together to callback through ResultSender. A null
     * details or unfetched list becomes an empty list in the result, not null.
     */
    public void onProductDetails(BillingResult billingResult, QueryResult queryResult) {
        BillingManager billingManager = (BillingManager) this.first;
        ResultCallback callback = (ResultCallback) this.second;
        List detailsList = (List) queryResult.productDetailsList;
        if (detailsList != null) {
            for (ProductDetails details : (List<ProductDetails>) detailsList) {
                // A later detail with the same product id overwrites the earlier cache entry.
                billingManager.productDetailsCache.put(details.productId, details);
            }
        }
        PlatformBillingResult platformResult = BillingTranslator.fromBillingResult(billingResult);
        EmptyList emptyList = EmptyList.INSTANCE;
        List products;
        if (detailsList != null) {
            // collectionSizeOrDefault only sizes the list: the input's size, or 10 when the input
            // is not a Collection.
            ArrayList productList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(detailsList, 10));
            products = productList;
            for (ProductDetails details : (List<ProductDetails>) detailsList) {
                // Each checked getter value below throws with the getter's name when it is null,
                // so one malformed detail aborts the whole conversion before anything is sent.
                Intrinsics.checkNotNullParameter(details, "detail");
                String description = details.description;
                Intrinsics.checkNotNullExpressionValue(description, "getDescription(...)");
                String name = details.name;
                Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                String productId = details.productId;
                Intrinsics.checkNotNullExpressionValue(productId, "getProductId(...)");
                String productType = details.productType;
                Intrinsics.checkNotNullExpressionValue(productType, "getProductType(...)");
                PlatformProductType type;
                // "inapp" maps to INAPP, "subs" to SUBS, and any other string also to INAPP.
                if (productType.equals("inapp")) {
                    type = PlatformProductType.INAPP;
                } else if (productType.equals("subs")) {
                    type = PlatformProductType.SUBS;
                } else {
                    type = PlatformProductType.INAPP;
                }
                String title = details.title;
                Intrinsics.checkNotNullExpressionValue(title, "getTitle(...)");
                // The single one-time offer is optional; when it is absent, platformOffer is null.
                OneTimeOffer offer = details.getOneTimeOffer();
                PlatformOneTimeOffer platformOffer;
                if (offer == null) {
                    platformOffer = null;
                } else {
                    long priceMicros = offer.priceMicros;
                    String formattedPrice = offer.formattedPrice;
                    Intrinsics.checkNotNullExpressionValue(formattedPrice, "getFormattedPrice(...)");
                    String currencyCode = offer.currencyCode;
                    Intrinsics.checkNotNullExpressionValue(currencyCode, "getPriceCurrencyCode(...)");
                    platformOffer = new PlatformOneTimeOffer(priceMicros, formattedPrice, currencyCode);
                }
                ArrayList oneTimeOffers = details.oneTimeOffers;
                ArrayList platformOneTimeOffers;
                // A null offer list stays null, but null entries inside a present list are
                // dropped, so [a, null, b] yields two converted offers.
                if (oneTimeOffers != null) {
                    platformOneTimeOffers = new ArrayList<>();
                    for (OneTimeOffer item : (ArrayList<OneTimeOffer>) oneTimeOffers) {
                        PlatformOneTimeOffer converted;
                        if (item == null) {
                            converted = null;
                        } else {
                            long priceMicros = item.priceMicros;
                            String formattedPrice = item.formattedPrice;
                            Intrinsics.checkNotNullExpressionValue(formattedPrice, "getFormattedPrice(...)");
                            String currencyCode = item.currencyCode;
                            Intrinsics.checkNotNullExpressionValue(currencyCode, "getPriceCurrencyCode(...)");
                            converted = new PlatformOneTimeOffer(priceMicros, formattedPrice, currencyCode);
                        }
                        if (converted != null) {
                            platformOneTimeOffers.add(converted);
                        }
                    }
                } else {
                    platformOneTimeOffers = null;
                }
                Iterable subscriptionOffers = details.subscriptionOfferDetails;
                ArrayList platformSubscriptionOffers;
                // A null subscription offer list stays null rather than becoming empty.
                if (subscriptionOffers != null) {
                    platformSubscriptionOffers = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(subscriptionOffers, 10));
                    for (SubscriptionOffer subscriptionOffer : (Iterable<SubscriptionOffer>) subscriptionOffers) {
                        Intrinsics.checkNotNullParameter(subscriptionOffer, "subscriptionOfferDetails");
                        String basePlanId = subscriptionOffer.basePlanId;
                        Intrinsics.checkNotNullExpressionValue(basePlanId, "getBasePlanId(...)");
                        // offerId is passed on without a null check, so it may be null in the
                        // platform offer.
                        String offerId = subscriptionOffer.offerId;
                        String offerToken = subscriptionOffer.offerToken;
                        Intrinsics.checkNotNullExpressionValue(offerToken, "getOfferToken(...)");
                        ArrayList offerTags = subscriptionOffer.offerTags;
                        Intrinsics.checkNotNullExpressionValue(offerTags, "getOfferTags(...)");
                        PricingPhases pricingPhases = subscriptionOffer.pricingPhases;
                        Intrinsics.checkNotNullExpressionValue(pricingPhases, "getPricingPhases(...)");
                        ArrayList phaseList = (ArrayList) pricingPhases.pricingPhaseList;
                        Intrinsics.checkNotNullExpressionValue(phaseList, "getPricingPhaseList(...)");
                        ArrayList platformPhases = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(phaseList, 10));
                        for (PricingPhase phase : (ArrayList<PricingPhase>) phaseList) {
                            Intrinsics.checkNotNull(phase);
                            long cycleCount = phase.billingCycleCount;
                            int recurrence = phase.recurrenceMode;
                            // Recurrence code 1 maps to INFINITE_RECURRING and 2 to
                            // FINITE_RECURRING; 3 and any other value map to NON_RECURRING.
                            PlatformRecurrenceMode mode = recurrence != 1
                                    ? recurrence != 2 ? recurrence != 3 ? PlatformRecurrenceMode.NON_RECURRING : PlatformRecurrenceMode.NON_RECURRING : PlatformRecurrenceMode.FINITE_RECURRING
                                    : PlatformRecurrenceMode.INFINITE_RECURRING;
                            long priceMicros = phase.priceMicros;
                            String billingPeriod = phase.billingPeriod;
                            Intrinsics.checkNotNullExpressionValue(billingPeriod, "getBillingPeriod(...)");
                            String formattedPrice = phase.formattedPrice;
                            Intrinsics.checkNotNullExpressionValue(formattedPrice, "getFormattedPrice(...)");
                            String currencyCode = phase.currencyCode;
                            Intrinsics.checkNotNullExpressionValue(currencyCode, "getPriceCurrencyCode(...)");
                            platformPhases.add(new PlatformPricingPhase(cycleCount, mode, priceMicros, billingPeriod, formattedPrice, currencyCode));
                        }
                        InstallmentPlan installmentPlan = subscriptionOffer.installmentPlan;
                        PlatformInstallmentPlan platformPlan;
                        // A missing installment plan becomes null. Otherwise both payment counts
                        // are copied unchanged.
                        if (installmentPlan == null) {
                            platformPlan = null;
                        } else {
                            long commitmentPayments = installmentPlan.commitmentPaymentsCount;
                            int subsequentPayments = installmentPlan.subsequentCommitmentPaymentsCount;
                            platformPlan = new PlatformInstallmentPlan(commitmentPayments, subsequentPayments);
                        }
                        platformSubscriptionOffers.add(new PlatformSubscriptionOffer(basePlanId, offerId, offerToken, offerTags, platformPhases, platformPlan));
                    }
                } else {
                    platformSubscriptionOffers = null;
                }
                productList.add(new PlatformProductDetails(description, name, productId, type, title, platformOffer, platformOneTimeOffers, platformSubscriptionOffers));
            }
        } else {
            products = emptyList;
        }
        // Unfetched products keep only their product id.
        Iterable unfetched = (List) queryResult.unfetchedProductList;
        List unfetchedList;
        if (unfetched != null) {
            ArrayList unfetchedProducts = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(unfetched, 10));
            unfetchedList = unfetchedProducts;
            for (UnfetchedProduct product : (Iterable<UnfetchedProduct>) unfetched) {
                Intrinsics.checkNotNullParameter(product, "unfetchedProduct");
                String productId = product.productId;
                Intrinsics.checkNotNullExpressionValue(productId, "getProductId(...)");
                unfetchedProducts.add(new PlatformUnfetchedProduct(productId));
            }
        } else {
            unfetchedList = emptyList;
        }
        ResultSender.send(new PlatformProductDetailsResult(platformResult, products, unfetchedList), callback);
    }

    /**
     * Runs only while the baggage is mutable and freezes it at the end, so a second call on the same
     * baggage does nothing. The trace id comes from the scope's propagation context, not from the
     * one passed in.
     */
    @Override
    public void accept(PropagationContext propagationContext) {
        IScope scope = (IScope) this.first;
        SentryOptions sentryOptions = (SentryOptions) this.second;
        io.sentry.Baggage baggage = propagationContext.getBaggage();
        if (baggage.isMutable()) {
            baggage.setValuesFromScope(scope, sentryOptions);
            baggage.freeze();
        }
    }

    /**
     * In every kind the scope's transaction is cleared only when iTransaction is the same instance
     * (==) as the tracked one. That is the tracer for kind 4, first for kind 6, and the listener's
     * activeTransaction otherwise; any other transaction leaves the scope untouched.
     */
    @Override
    public void accept(ITransaction iTransaction) {
        switch (this.kind) {
            case 4: {
                SentryTracer tracer = (SentryTracer) this.first;
                IScope scope = (IScope) this.second;
                if (iTransaction == tracer) {
                    scope.clearTransaction();
                }
                return;
            }
            case 6: {
                ITransaction transaction = (ITransaction) this.first;
                IScope scope = (IScope) this.second;
                if (iTransaction == transaction) {
                    scope.clearTransaction();
                }
                return;
            }
            default: {
                io.sentry.android.core.internal.gestures.GestureListener listener = (io.sentry.android.core.internal.gestures.GestureListener) this.first;
                IScope scope = (IScope) this.second;
                if (iTransaction == listener.activeTransaction) {
                    scope.clearTransaction();
                }
                return;
            }
        }
    }

    /**
     * Kinds 5 and 8 pass the scope and the captured transaction to withTransaction inside a
     * callback object. Any other kind passes first as a string, second and the scope to
     * setContexts.
     */
    @Override
    public void run(IScope iScope) {
        switch (this.kind) {
            case 5: {
                ActivityLifecycleIntegration integration = (ActivityLifecycleIntegration) this.first;
                ITransaction transaction = (ITransaction) this.second;
                iScope.withTransaction(new io.sentry.android.core.ActivityTransactionCallback(integration, iScope, transaction));
                return;
            }
            case 8: {
                io.sentry.android.core.internal.gestures.GestureListener listener = (io.sentry.android.core.internal.gestures.GestureListener) this.first;
                ITransaction transaction = (ITransaction) this.second;
                iScope.withTransaction(new TransactionCallback(listener, iScope, transaction, 6));
                return;
            }
            default:
                ((SentryFlutterPlugin.Companion) null).setContexts((String) this.first, this.second, iScope);
                return;
        }
    }

    /**
     * Reads a JSON number and returns an Integer when the double has no fraction and fits in int,
     * else the Double. 3.0 gives 3 and 3.5 stays 3.5. 1e10 stays a Double because the cast
     * saturates at Integer.MAX_VALUE and no longer compares equal, and NaN casts to 0 and also
     * stays a Double.
     */
    @Override
    public Object nextValue() throws java.io.IOException {
        JsonObjectReader jsonObjectReader = (JsonObjectReader) this.second;
        double nextDouble = jsonObjectReader.nextDouble();
        int intValue = (int) nextDouble;
        if (intValue == nextDouble) {
            return intValue;
        }
        return nextDouble;
    }

    /**
     * Builds a name/value pair whose value is chosen by extractor.kind. The Android Context comes
     * from eventBuilder, and value stays the empty string whenever a lookup finds nothing.
     */
    @Override
    public Object collectAppInfo(EventBuilder eventBuilder) {
        ValueExtractor extractor = (ValueExtractor) this.second;
        String name = (String) this.first;
        Context context = (Context) eventBuilder.get(Context.class);
        String value = "";
        // Kind 4 reports targetSdkVersion, 5 minSdkVersion, 6 the device form factor, and any
        // other kind the installer package name.
        switch (extractor.kind) {
            case 4:
                ApplicationInfo applicationInfo = context.getApplicationInfo();
                if (applicationInfo != null) {
                    value = String.valueOf(applicationInfo.targetSdkVersion);
                    break;
                }
                break;
            case 5:
                ApplicationInfo applicationInfo2 = context.getApplicationInfo();
                if (applicationInfo2 != null) {
                    value = String.valueOf(applicationInfo2.minSdkVersion);
                    break;
                }
                break;
            case 6:
                // Features are tested in the order tv, watch, automotive, embedded, and the first
                // match wins. A device with none keeps the empty value.
                if (!context.getPackageManager().hasSystemFeature("android.hardware.type.television")) {
                    if (!context.getPackageManager().hasSystemFeature("android.hardware.type.watch")) {
                        if (!context.getPackageManager().hasSystemFeature("android.hardware.type.automotive")) {
                            if (context.getPackageManager().hasSystemFeature("android.hardware.type.embedded")) {
                                value = "embedded";
                                break;
                            }
                        } else {
                            value = "auto";
                            break;
                        }
                    } else {
                        value = "watch";
                        break;
                    }
                } else {
                    value = "tv";
                    break;
                }
                break;
            default:
                // A null installer name keeps the empty value; otherwise the name passes through
                // FirebaseCommonRegistrar.safeValue.
                String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
                if (installerPackageName != null) {
                    value = FirebaseCommonRegistrar.safeValue(installerPackageName);
                    break;
                }
                break;
        }
        return new KeyValue(name, value);
    }
}
