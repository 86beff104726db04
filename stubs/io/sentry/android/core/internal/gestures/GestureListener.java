// Stand-in for Sentry Android's SentryGestureListener (the AAR's keeps its transaction private):
// activeTransaction is the transaction its last gesture started.
package io.sentry.android.core.internal.gestures;

import io.sentry.ITransaction;

public final class GestureListener {
    public ITransaction activeTransaction;
}
