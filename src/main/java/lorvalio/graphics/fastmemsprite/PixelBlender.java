/*
 * Common contract for merging source pixels into destination arrays: one pixel, a straight run or
 * a fractionally stepped run, with runs optionally mirrored.
 */
package lorvalio.graphics.fastmemsprite;

public abstract interface PixelBlender
{
  public abstract int blendPixel(int dstPixel, int srcPixel);

  public abstract void blendRun(int[] src, int srcIndex, int[] dst, int dstIndex, int count, boolean mirrored);

  public abstract void blendScaledRun(int[] src, float srcPos, int[] dst, int dstIndex, int count, float step, boolean mirrored);
}
