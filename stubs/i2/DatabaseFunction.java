// Stand-in for datatransport's SQLiteEventStore.Function (package-private in transport-runtime 3.3.0): the
// function run on the event database.
package i2;

public interface DatabaseFunction {
    Object apply(Object db);
}
