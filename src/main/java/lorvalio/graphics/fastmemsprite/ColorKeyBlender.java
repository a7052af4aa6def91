/*
 * Does no channel arithmetic: each destination pixel is either kept or replaced whole. Runs read
 * the source forward, backward from the run's end when mirrored, or at truncated fractional
 * positions.
 */
package lorvalio.graphics.fastmemsprite;

// Copies only source pixels whose top (alpha) byte is non-zero.
public final class ColorKeyBlender
  implements PixelBlender
{
  public int blendPixel(int dstPixel, int srcPixel)
  {
    // The shift keeps the sign, so a top byte of 0x80 or more gives a negative but still non-zero
    // value, and the pixel is copied.
    if (srcPixel >> 24 != 0)
      return srcPixel;
    return dstPixel;
  }

  public final void blendRun(int[] src, int srcIndex, int[] dst, int dstIndex, int count, boolean mirrored)
  {
    if (mirrored)
    {
      int srcPos = srcIndex + count;
      while (count > 0)
      {
        srcPos--;
        if (src[srcPos] >> 24 != 0)
          dst[dstIndex] = src[srcPos];
        dstIndex++;
        count--;
      }
    }
    else
    {
      while (count > 0)
      {
        if (src[srcIndex] >> 24 != 0)
          dst[dstIndex] = src[srcIndex];
        srcIndex++;
        dstIndex++;
        count--;
      }
    }
  }

  public final void blendScaledRun(int[] src, float srcPos, int[] dst, int dstIndex, int count, float step, boolean mirrored)
  {
    if (mirrored)
    {
      float pos = srcPos + count * step;
      while (count > 0)
      {
        pos -= step;
        if (src[((int)pos)] >> 24 != 0)
          dst[dstIndex] = src[((int)pos)];
        dstIndex++;
        count--;
      }
    }
    else
    {
      while (count > 0)
      {
        if (src[((int)srcPos)] >> 24 != 0)
          dst[dstIndex] = src[((int)srcPos)];
        dstIndex++;
        srcPos += step;
        count--;
      }
    }
  }
}
