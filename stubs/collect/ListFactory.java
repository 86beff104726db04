// Stand-in for Kotlin's listOf under the name the Pigeon glue uses (a fixed-size list over the elements).
package collect;

import java.util.List;

import kotlin.collections.ArraysKt;

public final class ListFactory {

    public static List listOf(Object[] elements) {
        return ArraysKt.asList(elements);
    }
}
