// Stand-in for datatransport's SQLiteEventStore.Metadata (package-private in transport-runtime 3.3.0): an event
// metadata row, equal by name and value.
package i2;

import java.util.Objects;

public final class MetadataEntry {
    public final String name;
    public final String value;

    public MetadataEntry(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MetadataEntry && this.name.equals(((MetadataEntry) obj).name) && this.value.equals(((MetadataEntry) obj).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.name, this.value);
    }
}
