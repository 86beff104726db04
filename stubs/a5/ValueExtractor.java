// Stand-in for Firebase's VersionExtractor lambdas (served as an interface, extract(T); the code reads kind):
// its kind picks the value.
package a5;

public final class ValueExtractor {
    public final int kind;

    public ValueExtractor(int kind) {
        this.kind = kind;
    }
}
