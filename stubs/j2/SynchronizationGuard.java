// Stand-in for datatransport's SynchronizationGuard (the served one runs its section by execute(), not call()).
package j2;

public interface SynchronizationGuard {
    /** Runs the section under the guard; throws GuardException when the guard can't be had. */
    Object runCriticalSection(CriticalSection section);
}
