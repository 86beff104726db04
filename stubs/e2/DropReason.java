// Stand-in for Google datatransport's reason for a dropped log event (not served).
package e2;

public enum DropReason {
    INVALID_PAYLOD
}
