// Stand-in for the Play services connection manager's registration tracker (not served).
package io.sentry.internal.debugmeta;

public final class b_2 {

    public Object l;
}
