// Stand-in for Google datatransport's event priority (not served); callers rely on the values() order.
package y1;

public enum Priority {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
