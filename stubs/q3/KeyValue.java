// Stand-in for Firebase's library name and version pair (not served).
package q3;

public final class KeyValue {
    public final String name;
    public final String value;

    public KeyValue(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
