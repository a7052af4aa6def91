/**
 * Returns non-negative ints by cycling through 4096 values filled once by Math.random; the first
 * call returns slot 1.
 */
class RandomTable {

  private static int nextIndex = 0;

  private static final int[] randomValues = new int[4096];

  static {
    int i = 0;
    do {
      randomValues[i] = (int) (Math.random() * Integer.MAX_VALUE);
    } while (++i < 4096);
  }

  public static final int nextRandom() {
    nextIndex++;
    nextIndex &= 0xfff;
    return randomValues[nextIndex];
  }
}
