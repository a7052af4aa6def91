/*
 * Mixes each source pixel into the destination by linear interpolation, weighted by the source's
 * top byte, per channel in 8-bit fixed point. The three methods share one formula. The run methods
 * apply it to count destination pixels from dstIndex, reading the source forward, backward when
 * mirrored, or at a fractional step truncated to an index.
 */
package lorvalio.graphics.fastmemsprite;

// Blends by the source pixel's alpha byte; 0 keeps the destination, 255 copies the source.
public final class AlphaBlender
  implements PixelBlender
{
  public int blendPixel(int dstPixel, int srcPixel)
  {
    // Shift binds tighter than &, so this is the top byte as 0 to 255, whatever the sign of the
    // pixel.
    int alpha = srcPixel >> 24 & 0xFF;
    if (alpha == 0)
      return dstPixel;
    // A fully opaque source is returned whole, top byte included, while blended results below
    // carry a zero top byte.
    if (alpha == 255)
      return srcPixel;
    int srcRed = srcPixel & 0xFF0000;
    int srcGreen = srcPixel & 0xFF00;
    int srcBlue = srcPixel & 0xFF;
    // A negative difference works too: green 0 over 0xFF00 at alpha 128 gives -0x7F80 + 0xFF00 =
    // 0x7F80, masked to 0x7F00.
    int dstRed = dstPixel & 0xFF0000;
    int dstGreen = dstPixel & 0xFF00;
    int dstBlue = dstPixel & 0xFF;
    // Each channel becomes dst + ((src - dst) * alpha >> 8), masked back to its byte: red 0xFF0000
    // over 0 at alpha 128 gives 0x7F8000, masked to 0x7F0000.
    return ((srcRed - dstRed) * alpha >> 8) + dstRed & 0xFF0000 | ((srcGreen - dstGreen) * alpha >> 8) + dstGreen & 0xFF00 | ((srcBlue - dstBlue) * alpha >> 8) + dstBlue & 0xFF;
  }

  public final void blendRun(int[] src, int srcIndex, int[] dst, int dstIndex, int count, boolean mirrored)
  {
    if (mirrored)
    {
      int pixel;
      int alpha;
      int srcRed;
      int srcGreen;
      int srcBlue;
      int dstPixel;
      int dstRed;
      // Reads srcIndex+count-1 down to srcIndex while dst advances, so the run is mirrored
      // horizontally.
      int srcPos = srcIndex + count;
      while (count > 0)
      {
        srcPos--;
        pixel = src[srcPos];
        alpha = pixel >> 24 & 0xFF;
        // Zero alpha leaves the destination pixel unread and unchanged.
        if (alpha != 0)
        {
          if (alpha == 255)
          {
            dst[dstIndex] = pixel;
          }
          else
          {
            srcRed = pixel & 0xFF0000;
            srcGreen = pixel & 0xFF00;
            srcBlue = pixel & 0xFF;
            dstPixel = dst[dstIndex];
            dstRed = dstPixel & 0xFF0000;
            int dstGreen = dstPixel & 0xFF00;
            int dstBlue = dstPixel & 0xFF;
            dst[dstIndex] = ((((srcRed - dstRed) * alpha >> 8) + dstRed & 0xFF0000) | ((srcGreen - dstGreen) * alpha >> 8) + dstGreen & 0xFF00 | ((srcBlue - dstBlue) * alpha >> 8) + dstBlue & 0xFF);
          }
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
        int alpha = pixel >> 24 & 0xFF;
        if (alpha != 0)
        {
          if (alpha == 255)
          {
            dst[dstIndex] = pixel;
          }
          else
          {
            int srcRed = pixel & 0xFF0000;
            int srcGreen = pixel & 0xFF00;
            int srcBlue = pixel & 0xFF;
            int dstPixel = dst[dstIndex];
            int dstRed = dstPixel & 0xFF0000;
            int dstGreen = dstPixel & 0xFF00;
            int dstBlue = dstPixel & 0xFF;
            dst[dstIndex] = ((((srcRed - dstRed) * alpha >> 8) + dstRed & 0xFF0000) | ((srcGreen - dstGreen) * alpha >> 8) + dstGreen & 0xFF00 | ((srcBlue - dstBlue) * alpha >> 8) + dstBlue & 0xFF);
          }
        }
        dstIndex++;
        count--;
      }
    }
  }

  public final void blendScaledRun(int[] src, float srcPos, int[] dst, int dstIndex, int count, float step, boolean mirrored)
  {
    int mirroredPixel;
    int mirroredAlpha;
    int mirroredSrcRed;
    int mirroredSrcGreen;
    int mirroredSrcBlue;
    int mirroredDstPixel;
    int mirroredDstRed;
    float mirroredPos;
    int mirroredDstGreen;
    int mirroredDstBlue;
    if (mirrored)
    {
      // Starts one step past the last sample and steps back before each read, so the mirrored
      // samples are the forward ones in reverse.
      mirroredPos = srcPos + count * step;
      while (count > 0)
      {
        mirroredPos -= step;
        mirroredPixel = src[((int)mirroredPos)];
        mirroredAlpha = mirroredPixel >> 24 & 0xFF;
        if (mirroredAlpha != 0)
        {
          if (mirroredAlpha == 255)
          {
            dst[dstIndex] = mirroredPixel;
          }
          else
          {
            mirroredSrcRed = mirroredPixel & 0xFF0000;
            mirroredSrcGreen = mirroredPixel & 0xFF00;
            mirroredSrcBlue = mirroredPixel & 0xFF;
            mirroredDstPixel = dst[dstIndex];
            mirroredDstRed = mirroredDstPixel & 0xFF0000;
            mirroredDstGreen = mirroredDstPixel & 0xFF00;
            mirroredDstBlue = mirroredDstPixel & 0xFF;
            dst[dstIndex] = ((((mirroredSrcRed - mirroredDstRed) * mirroredAlpha >> 8) + mirroredDstRed & 0xFF0000) | ((mirroredSrcGreen - mirroredDstGreen) * mirroredAlpha >> 8) + mirroredDstGreen & 0xFF00 | ((mirroredSrcBlue - mirroredDstBlue) * mirroredAlpha >> 8) + mirroredDstBlue & 0xFF);
          }
        }
        dstIndex++;
        count--;
      }
    }
    else
    {
      while (count > 0)
      {
        // The float position is truncated to pick a source pixel, and it advances only after the
        // write, at the loop's end.
        int pixel = src[((int)srcPos)];
        int alpha = pixel >> 24 & 0xFF;
        if (alpha != 0)
        {
          if (alpha == 255)
          {
            dst[dstIndex] = pixel;
          }
          else
          {
            int srcRed = pixel & 0xFF0000;
            int srcGreen = pixel & 0xFF00;
            int srcBlue = pixel & 0xFF;
            int dstPixel = dst[dstIndex];
            int dstRed = dstPixel & 0xFF0000;
            int dstGreen = dstPixel & 0xFF00;
            int dstBlue = dstPixel & 0xFF;
            dst[dstIndex] = ((((srcRed - dstRed) * alpha >> 8) + dstRed & 0xFF0000) | ((srcGreen - dstGreen) * alpha >> 8) + dstGreen & 0xFF00 | ((srcBlue - dstBlue) * alpha >> 8) + dstBlue & 0xFF);
          }
        }
        srcPos += step;
        dstIndex++;
        count--;
      }
    }
  }
}
