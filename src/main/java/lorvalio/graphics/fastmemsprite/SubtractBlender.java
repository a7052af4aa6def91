/*
 * Darkens the destination by subtracting each source channel from it. Every method masks the three
 * channels of both pixels in place, clamps negative differences to zero and ORs the channels back.
 * blendPixel returns one pixel, while the run methods write count pixels forward from dstIndex,
 * reading the source consecutively, in reverse, or at a truncated fractional step.
 */
package lorvalio.graphics.fastmemsprite;

// Subtractive blending clamped at zero per channel; zero source pixels are skipped.
public final class SubtractBlender
  implements PixelBlender
{
  public int blendPixel(int dstPixel, int srcPixel)
  {
    // Only an all-zero int is skipped; any other source is subtracted, and the masks clear the
    // result's top byte.
    if (srcPixel == 0)
      return dstPixel;
    int srcRed = srcPixel & 0xFF0000;
    int srcGreen = srcPixel & 0xFF00;
    int srcBlue = srcPixel & 0xFF;
    int dstRed = dstPixel & 0xFF0000;
    int dstGreen = dstPixel & 0xFF00;
    int dstBlue = dstPixel & 0xFF;
    // Masked channels stay in place, so once clamped a borrow never reaches a neighbour: green
    // 0x4000 minus 0x8000 is -0x4000, clamped to 0, while red 0x800000 minus 0x300000 keeps
    // 0x500000.
    int red = dstRed - srcRed;
    if (red < 0)
      red = 0;
    int green = dstGreen - srcGreen;
    if (green < 0)
      green = 0;
    int blue = dstBlue - srcBlue;
    if (blue < 0)
      blue = 0;
    return red | green | blue;
  }

  public final void blendRun(int[] src, int srcIndex, int[] dst, int dstIndex, int count, boolean mirrored)
  {
    if (mirrored)
    {
      int srcBlue;
      int dstPixel;
      int dstRed;
      // Starts one past the run's end and pre-decrements, so srcIndex 4 with count 3 reads 6, 5, 4
      // while dst advances.
      int srcPos = srcIndex + count;
      while (count > 0)
      {
        srcPos--;
        int pixel = src[srcPos];
        if (pixel != 0)
        {
          int srcRed = pixel & 0xFF0000;
          int srcGreen = pixel & 0xFF00;
          srcBlue = pixel & 0xFF;
          dstPixel = dst[dstIndex];
          dstRed = dstPixel & 0xFF0000;
          int dstGreen = dstPixel & 0xFF00;
          int dstBlue = dstPixel & 0xFF;
          int red = dstRed - srcRed;
          if (red < 0)
            red = 0;
          int green = dstGreen - srcGreen;
          if (green < 0)
            green = 0;
          int blue = dstBlue - srcBlue;
          if (blue < 0)
            blue = 0;
          dst[dstIndex] = (red | green | blue);
        }
        dstIndex++;
        count--;
      }
    }
    else
    {
      while (count > 0)
      {
        int pixel = src[(srcIndex++)];
        if (pixel != 0)
        {
          int srcRed = pixel & 0xFF0000;
          int srcGreen = pixel & 0xFF00;
          int srcBlue = pixel & 0xFF;
          int dstPixel = dst[dstIndex];
          int dstRed = dstPixel & 0xFF0000;
          int dstGreen = dstPixel & 0xFF00;
          int dstBlue = dstPixel & 0xFF;
          int red = dstRed - srcRed;
          if (red < 0)
            red = 0;
          int green = dstGreen - srcGreen;
          if (green < 0)
            green = 0;
          int blue = dstBlue - srcBlue;
          if (blue < 0)
            blue = 0;
          dst[dstIndex] = (red | green | blue);
        }
        dstIndex++;
        count--;
      }
    }
  }

  public final void blendScaledRun(int[] src, float srcPos, int[] dst, int dstIndex, int count, float step, boolean mirrored)
  {
    int mirroredPixel;
    int mirroredSrcRed;
    int mirroredSrcGreen;
    int mirroredSrcBlue;
    int mirroredDstPixel;
    int mirroredDstRed;
    int mirroredDstGreen;
    float mirroredPos;
    int mirroredDstBlue;
    if (mirrored)
    {
      // Steps back before each read: srcPos 2, step 0.5, count 4 samples 3.5, 3.0, 2.5, 2.0, which
      // are indices 3, 3, 2, 2.
      mirroredPos = srcPos + count * step;
      while (count > 0)
      {
        mirroredPos -= step;
        mirroredPixel = src[((int)mirroredPos)];
        if (mirroredPixel != 0)
        {
          mirroredSrcRed = mirroredPixel & 0xFF0000;
          mirroredSrcGreen = mirroredPixel & 0xFF00;
          mirroredSrcBlue = mirroredPixel & 0xFF;
          mirroredDstPixel = dst[dstIndex];
          mirroredDstRed = mirroredDstPixel & 0xFF0000;
          mirroredDstGreen = mirroredDstPixel & 0xFF00;
          mirroredDstBlue = mirroredDstPixel & 0xFF;
          int red = mirroredDstRed - mirroredSrcRed;
          if (red < 0)
            red = 0;
          int green = mirroredDstGreen - mirroredSrcGreen;
          if (green < 0)
            green = 0;
          int blue = mirroredDstBlue - mirroredSrcBlue;
          if (blue < 0)
            blue = 0;
          dst[dstIndex] = (red | green | blue);
        }
        dstIndex++;
        count--;
      }
    }
    else
    {
      while (count > 0)
      {
        // Truncation picks the source index; step 2.0 skips every other pixel, halving the source
        // width.
        int pixel = src[((int)srcPos)];
        if (pixel != 0)
        {
          int srcRed = pixel & 0xFF0000;
          int srcGreen = pixel & 0xFF00;
          int srcBlue = pixel & 0xFF;
          int dstPixel = dst[dstIndex];
          int dstRed = dstPixel & 0xFF0000;
          int dstGreen = dstPixel & 0xFF00;
          int dstBlue = dstPixel & 0xFF;
          int red = dstRed - srcRed;
          if (red < 0)
            red = 0;
          int green = dstGreen - srcGreen;
          if (green < 0)
            green = 0;
          int blue = dstBlue - srcBlue;
          if (blue < 0)
            blue = 0;
          dst[dstIndex] = (red | green | blue);
        }
        // Advanced only after the write, so the first sample is taken exactly at srcPos.
        srcPos += step;
        dstIndex++;
        count--;
      }
    }
  }
}
