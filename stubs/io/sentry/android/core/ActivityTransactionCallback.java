// Stand-in for an ActivityLifecycleIntegration scope lambda (private in the AAR): binds
// the activity's transaction to the scope unless the scope holds one already.
package io.sentry.android.core;

import g2.TransactionCallback;

import io.sentry.IScope;
import io.sentry.ITransaction;

public final class ActivityTransactionCallback extends TransactionCallback {
    public ActivityTransactionCallback(ActivityLifecycleIntegration integration, IScope scope, ITransaction transaction) {
        super(integration, scope, transaction, 6);
    }
}
