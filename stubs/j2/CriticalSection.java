// Stand-in for Google datatransport's work run under the synchronization guard (not served).
package j2;

public interface CriticalSection {
    Object call();
}
