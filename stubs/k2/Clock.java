// Stand-in for datatransport's time.Clock (served alike; its AAR clashes with the stand-in receiver).
package k2;

public interface Clock {
    long getTime();
}
