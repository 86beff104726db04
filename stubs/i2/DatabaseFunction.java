// Stand-in for Google datatransport's function run on the event database (not served).
package i2;

public interface DatabaseFunction {
    Object apply(Object db);
}
