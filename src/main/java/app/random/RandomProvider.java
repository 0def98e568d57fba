/*
 * Makes SeedableRandom the default platform random source by overriding defaultPlatformRandom of
 * PlatformImplementations.
 */
package app.random;

import app.rng.SeedableRandom;
import kotlin.internal.PlatformImplementations;
import kotlin.random.Random;

public class RandomProvider extends PlatformImplementations {
  @Override
  public Random defaultPlatformRandom() {
    return new SeedableRandom();
  }
}
