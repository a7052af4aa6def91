/*
 * Blends source pixels over target pixels with a fixed weight set when the blender is built, for
 * single pixels or for whole runs, optionally reading the source in reverse.
 */
import lorvalio.graphics.fastmemsprite.PixelBlender;

// Melange a opacite constante, de 0 (invisible) a 255 (opaque).
public class AlphaBlend implements PixelBlender
{
	// Weight of the source out of 256: 255 becomes 256, so both ends are exact.
	int alpha = 256;

	public int blendPixel(int target, int source)
	{
		// Red and blue share one multiply and green gets its own, so no channel carries into
		// another. The source's top byte is dropped, so the result's top byte is 0.
		return ((source & 0xff00ff) * alpha + (target & 0xff00ff) * (256 - alpha) >>> 8) & 0xff00ff
				| ((source & 0xff00) * alpha + (target & 0xff00) * (256 - alpha) >>> 8) & 0xff00;
	}

	public AlphaBlend(int alpha)
	{
		// Maps 0..255 onto 0..256: 127 stays 127, 128 becomes 129, and 255 becomes 256.
		this.alpha = alpha + (alpha >> 7);
	}

	public final void blendRun(int[] source, int sourceOffset, int[] target, int targetOffset, int length,
			boolean mirrored)
	{
		for (int i = 0; i < length; i++, targetOffset++)
		{
			target[targetOffset] = blendPixel(target[targetOffset],
					source[mirrored ? sourceOffset + length - 1 - i : sourceOffset + i]);
		}
	}

	public final void blendScaledRun(int[] source, float sourcePos, int[] target, int targetOffset, int length,
			float step, boolean mirrored)
	{
		for (int i = 0; i < length; i++, targetOffset++)
		{
			// Each source index is sourcePos plus a multiple of step, truncated toward zero;
			// mirrored counts the multiple down from length - 1.
			target[targetOffset] = blendPixel(target[targetOffset],
					source[(int) (mirrored ? sourcePos + (length - 1 - i) * step : sourcePos + i * step)]);
		}
	}
}
