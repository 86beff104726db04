// Stand-in for Google datatransport's synchronization guard (not served).
package j2;

public interface SynchronizationGuard {
    /** Runs the section under the guard; throws GuardException when the guard can't be had. */
    Object runCriticalSection(CriticalSection section);
}
