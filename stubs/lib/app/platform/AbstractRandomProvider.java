package app.platform;

import kotlin.random.Random;

/**
 * Stand-in for kotlin-stdlib's platform hook (kotlin.internal.PlatformImplementations, whose
 * defaultPlatformRandom has another name): each platform supplies the default Random.
 */
public abstract class AbstractRandomProvider {

    public abstract Random createRandom();
}
