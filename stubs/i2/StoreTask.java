// Stand-in for a datatransport lambda (the served lambdas are private methods):
// kind 6 cleans up the event store under the guard.
package i2;

import j2.CriticalSection;

public final class StoreTask implements CriticalSection {
    public final int kind;
    public final Object target;

    public StoreTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object call() {
        return ((EventStorage) this.target).cleanUp();
    }
}
