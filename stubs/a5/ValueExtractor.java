// Stand-in for Firebase's app-info value extractor (not served): its kind picks the value.
package a5;

public final class ValueExtractor {
    public final int kind;

    public ValueExtractor(int kind) {
        this.kind = kind;
    }
}
