// Stand-in for the Play services connection manager's registration tracker (internal in the gms AARs): `l` maps
// each registration's TaskCompletionSource to its flag; kind 24 is the listener that drops one when its task
// completes.
package io.sentry.internal.debugmeta;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class b_2 implements OnCompleteListener {

    public Object l;
    public final Object a;
    public final Object b;
    public final int c;

    public b_2() {
        this(null, null, 0, false);
        this.l = new ConcurrentHashMap();
    }

    public b_2(Object a, Object b, int c, boolean d) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    @Override
    public final void onComplete(Task task) {
        switch (c) {
            case 24:
                ((Map) ((b_2) a).l).remove(b);
                return;
        }
    }
}
