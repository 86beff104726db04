// Stand-in for Sentry Android's gesture listener under the name this build gives it (the AAR's keeps its
// transaction private): e is the transaction its last gesture started.
package io.sentry.android.core.internal.gestures;

import io.sentry.ITransaction;

public final class g_2 {
    public ITransaction e;
}
