/*
 * Combines packed RGB pixels by summing each channel of source and destination. Every method masks
 * the three channels out of both pixels without shifting, clamps each sum to its channel maximum
 * and ORs the results. blendPixel returns one pixel, blendRun walks consecutive source pixels, and
 * blendScaledRun samples the source at a fractional step. Both run methods write dst forward from
 * dstIndex for count pixels, and they can read the source in reverse.
 */
package lorvalio.graphics.fastmemsprite;

// Additive blending with per-channel saturation; zero source pixels are skipped.
public final class AddBlender
  implements PixelBlender
{
  public int blendPixel(int dstPixel, int srcPixel)
  {
    // The test is on the whole int, so a pixel with only its top byte set is not skipped; it adds
    // nothing, and the written pixel's top byte is cleared.
    if (srcPixel == 0)
      return dstPixel;
    int srcRed = srcPixel & 0xFF0000;
    int srcGreen = srcPixel & 0xFF00;
    int srcBlue = srcPixel & 0xFF;
    int dstRed = dstPixel & 0xFF0000;
    int dstGreen = dstPixel & 0xFF00;
    int dstBlue = dstPixel & 0xFF;
    // Channels stay in place, so each sum is clamped against that channel's maximum: red 0xC00000
    // plus 0x800000 gives 0x1400000, clamped to 0xFF0000, with no carry into the other channels.
    int red = dstRed + srcRed;
    if (red > 16711680)
      red = 16711680;
    int green = dstGreen + srcGreen;
    if (green > 65280)
      green = 65280;
    int blue = dstBlue + srcBlue;
    if (blue > 255)
      blue = 255;
    return red | green | blue;
  }

  public final void blendRun(int[] src, int srcIndex, int[] dst, int dstIndex, int count, boolean mirrored)
  {
    if (mirrored)
    {
      int srcBlue;
      int dstPixel;
      int dstRed;
      int dstGreen;
      // Reading starts past the run's end and pre-decrements, so srcIndex 4 with count 3 reads 6,
      // 5, 4 while dst advances forward.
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
          dstGreen = dstPixel & 0xFF00;
          int dstBlue = dstPixel & 0xFF;
          int red = dstRed + srcRed;
          if (red > 16711680)
            red = 16711680;
          int green = dstGreen + srcGreen;
          if (green > 65280)
            green = 65280;
          int blue = dstBlue + srcBlue;
          if (blue > 255)
            blue = 255;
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
          int red = dstRed + srcRed;
          if (red > 16711680)
            red = 16711680;
          int green = dstGreen + srcGreen;
          if (green > 65280)
            green = 65280;
          int blue = dstBlue + srcBlue;
          if (blue > 255)
            blue = 255;
          dst[dstIndex] = (red | green | blue);
        }
        dstIndex++;
        count--;
      }
    }
  }

  public final void blendScaledRun(int[] src, float srcPos, int[] dst, int dstIndex, int count, float step, boolean mirrored)
  {
    float mirroredPos;
    int mirroredDstPixel;
    int mirroredDstRed;
    int mirroredDstGreen;
    int mirroredDstBlue;
    int mirroredRed;
    if (mirrored)
    {
      // The mirrored position starts at srcPos+count*step and steps back before each read: srcPos
      // 0, step 1.5, count 3 samples 3.0, 1.5, 0.0, which are indices 3, 1, 0, the forward order
      // reversed.
      mirroredPos = srcPos + count * step;
      while (count > 0)
      {
        mirroredPos -= step;
        int pixel = src[((int)mirroredPos)];
        if (pixel != 0)
        {
          int srcRed = pixel & 0xFF0000;
          int srcGreen = pixel & 0xFF00;
          int srcBlue = pixel & 0xFF;
          mirroredDstPixel = dst[dstIndex];
          mirroredDstRed = mirroredDstPixel & 0xFF0000;
          mirroredDstGreen = mirroredDstPixel & 0xFF00;
          mirroredDstBlue = mirroredDstPixel & 0xFF;
          mirroredRed = mirroredDstRed + srcRed;
          if (mirroredRed > 16711680)
            mirroredRed = 16711680;
          int green = mirroredDstGreen + srcGreen;
          if (green > 65280)
            green = 65280;
          int blue = mirroredDstBlue + srcBlue;
          if (blue > 255)
            blue = 255;
          dst[dstIndex] = (mirroredRed | green | blue);
        }
        dstIndex++;
        count--;
      }
    }
    else
    {
      while (count > 0)
      {
        // Each fractional position is truncated to an index; srcPos 0 with step 0.5 and count 4
        // reads indices 0, 0, 1, 1, doubling the source width.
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
          int red = dstRed + srcRed;
          if (red > 16711680)
            red = 16711680;
          int green = dstGreen + srcGreen;
          if (green > 65280)
            green = 65280;
          int blue = dstBlue + srcBlue;
          if (blue > 255)
            blue = 255;
          dst[dstIndex] = (red | green | blue);
        }
        srcPos += step;
        dstIndex++;
        count--;
      }
    }
  }
}
