/*
 * Overwrites destination pixels without any test, so zero or transparent source pixels are copied
 * as well; runs may read the source reversed or at a fractional step.
 */
package lorvalio.graphics.fastmemsprite;

// Copies source pixels unchanged.
public final class CopyBlender
  implements PixelBlender
{
  public int blendPixel(int dstPixel, int srcPixel)
  {
    return srcPixel;
  }

  public final void blendRun(int[] src, int srcIndex, int[] dst, int dstIndex, int count, boolean mirrored)
  {
    if (mirrored)
    {
      int srcPos = srcIndex + count;
      while (count > 0)
      {
        // Pre-decrement reads srcIndex+count-1 first and srcIndex last.
        dst[(dstIndex++)] = src[(--srcPos)];
        count--;
      }
    }
    else
    {
      while (count > 0)
      {
        dst[(dstIndex++)] = src[(srcIndex++)];
        count--;
      }
    }
  }

  public final void blendScaledRun(int[] src, float srcPos, int[] dst, int dstIndex, int count, float step, boolean mirrored)
  {
    if (mirrored)
    {
      // Starts one step past the last sample, so the reads are the forward ones reversed.
      float pos = srcPos + count * step;
      while (count > 0)
      {
        pos -= step;
        dst[(dstIndex++)] = src[((int)pos)];
        count--;
      }
    }
    else
    {
      while (count > 0)
      {
        dst[(dstIndex++)] = src[((int)srcPos)];
        srcPos += step;
        count--;
      }
    }
  }
}
