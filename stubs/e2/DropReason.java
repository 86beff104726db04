// Stand-in for datatransport's LogEventDropped.Reason (served alike; its AAR clashes with the stand-in receiver).
package e2;

public enum DropReason {
    /**
     * Only this reason exists in this stub, while datatransport's Reason has more.
     */
    INVALID_PAYLOD
}
