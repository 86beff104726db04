// Stand-in for Kotlin's string concatenation helpers under the name the Pigeon glue uses.
package pigeon;

public final class Strings {

    public static String concat(String first, String second) {
        return first.concat(second);
    }

    public static String join(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
