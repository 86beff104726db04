package u2;

/** Small helpers shared by the app's Java and Kotlin files. */
public final class a_2 {
}
