// Stand-in for datatransport's SynchronizationGuard.CriticalSection (served with execute(); the code has call()).
package j2;

public interface CriticalSection {
    Object call();
}
