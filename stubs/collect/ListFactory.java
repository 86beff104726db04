// Kotlin's listOf under the name the Pigeon glue uses.
package collect;

import java.util.List;

import kotlin.collections.ArraysKt;

public final class ListFactory {

    public static List listOf(Object[] elements) {
        return ArraysKt.asList(elements);
    }
}
