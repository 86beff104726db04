// Stand-in for Firebase's LibraryVersion (package-private in firebase-common 21.0.0): library name and version.
package q3;

public final class KeyValue {
    public final String name;
    public final String value;

    public KeyValue(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
