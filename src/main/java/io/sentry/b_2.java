package io.sentry;

import java.util.Random;

/**
 * Per-thread values by kind; kind 2 gives each thread its own Random.
 */
public final class b_2 extends ThreadLocal {
    public final int a;

    public b_2(int i) {
        this.a = i;
    }

    @Override
    protected final Object initialValue() {
        switch (this.a) {
            case 2:
                return new Random();
            default:
                return super.initialValue();
        }
    }
}
