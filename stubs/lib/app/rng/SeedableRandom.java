package app.rng;

import kotlin.random.Random;

/**
 * Stand-in for kotlin-stdlib's platform Random (kotlin.random.jdk8.PlatformThreadLocalRandom and
 * its kin): a kotlin.random.Random whose bits come from a java.util.Random.
 */
public class SeedableRandom extends Random {
    private final java.util.Random source = new java.util.Random();

    @Override
    public int nextBits(int bitCount) {
        // The upper bitCount bits of a random int; no bits for a count of 0.
        return (source.nextInt() >>> (32 - bitCount)) & -(bitCount == 0 ? 0 : 1);
    }
}
