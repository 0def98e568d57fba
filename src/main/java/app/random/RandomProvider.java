package app.random;

import app.platform.AbstractRandomProvider;
import app.rng.SeedableRandom;
import kotlin.random.Random;

public class RandomProvider extends AbstractRandomProvider {
  @Override
  public Random createRandom() {
    return new SeedableRandom();
  }
}
