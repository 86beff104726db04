package app.random;

/**
 * The provider RandomSources keeps; the choice of source is made in RandomSources itself.
 */
public final class DefaultRandomSource {
}
