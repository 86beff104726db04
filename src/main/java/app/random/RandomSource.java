/*
 * An abstract provider of a Random; subclasses decide which instance each call returns.
 */
package app.random;

import java.util.Random;

/**
 * Hands out the Random a caller should use on its thread.
 */
public abstract class RandomSource {
    public abstract Random getRandom();
}
