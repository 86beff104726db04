// Stand-in for Google datatransport's clock (not served).
package k2;

public interface Clock {
    long getTime();
}
