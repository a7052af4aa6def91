/*
 * Combines runs of source pixels into a target int array channel by channel, with a strength alpha
 * from 0 to 255 set at construction. blendRun copies a run one to one; blendScaledRun steps
 * through the source by a fractional step. Both can walk the source backwards for mirrored
 * drawing. blendPixel combines a single pair and does not use alpha.
 */
import lorvalio.graphics.fastmemsprite.PixelBlender;

// Melange en mode "ecran" avec une intensite de 0 a 255.
public class ScreenBlender implements PixelBlender
{
	int alpha = 255;

	/**
	 * Each channel is 255 - (source * (255 - target) >> 8).
	 */
	public int blendPixel(int target, int source)
	{
		return 255 - ((source >> 16 & 0xff) * (255 - (target >> 16 & 0xff)) >> 8) << 16
				| 255 - ((source >> 8 & 0xff) * (255 - (target >> 8 & 0xff)) >> 8) << 8
				| 255 - ((source & 0xff) * (255 - (target & 0xff)) >> 8);
	}

	public ScreenBlender(int alpha)
	{
		this.alpha = alpha;
	}

	public final void blendRun(int[] source, int sourceOffset, int[] target, int targetOffset, int length,
			boolean mirrored)
	{
		if (mirrored)
		{
			// Mirrored runs read the source from its last pixel backwards while the target still
			// advances forwards.
			int sourceIndex = sourceOffset + length;
			for (; length > 0; length--)
			{
				sourceIndex--;
				int dst = target[targetOffset];
				int dstRed = dst >> 16 & 0xff;
				int dstGreen = dst >> 8 & 0xff;
				int dstBlue = dst & 0xff;
				int src = source[sourceIndex];
				int srcRed = src >> 16 & 0xff;
				int srcGreen = src >> 8 & 0xff;
				int srcBlue = src & 0xff;
				// With alpha 128, source red 55 and target red 100: (200 * 128 >> 8) = 100, so red
				// = 155; then 155 * 155 >> 8 = 93, giving 162. With alpha 0 the target stays
				// within one step of its value.
				int red = 255 - ((255 - srcRed) * alpha >> 8);
				int green = 255 - ((255 - srcGreen) * alpha >> 8);
				int blue = 255 - ((255 - srcBlue) * alpha >> 8);
				target[targetOffset++] = 255 - (red * (255 - dstRed) >> 8) << 16
						| 255 - (green * (255 - dstGreen) >> 8) << 8
						| 255 - (blue * (255 - dstBlue) >> 8);
			}
			return;
		}
		for (; length > 0; length--)
		{
			int dst = target[targetOffset];
			int dstRed = dst >> 16 & 0xff;
			int dstGreen = dst >> 8 & 0xff;
			int dstBlue = dst & 0xff;
			int src = source[sourceOffset++];
			int srcRed = src >> 16 & 0xff;
			int srcGreen = src >> 8 & 0xff;
			int srcBlue = src & 0xff;
			int red = 255 - ((255 - srcRed) * alpha >> 8);
			int green = 255 - ((255 - srcGreen) * alpha >> 8);
			int blue = 255 - ((255 - srcBlue) * alpha >> 8);
			target[targetOffset++] = 255 - (red * (255 - dstRed) >> 8) << 16
					| 255 - (green * (255 - dstGreen) >> 8) << 8
					| 255 - (blue * (255 - dstBlue) >> 8);
		}
	}

	public final void blendScaledRun(int[] source, float sourcePos, int[] target, int targetOffset, int length,
			float step, boolean mirrored)
	{
		if (mirrored)
		{
			// Starts one step past the far end of the run and steps back before each read, so the
			// last sample taken sits at sourcePos.
			float position = sourcePos + length * step;
			for (; length > 0; length--)
			{
				position -= step;
				int dst = target[targetOffset];
				int dstRed = dst >> 16 & 0xff;
				int dstGreen = dst >> 8 & 0xff;
				int dstBlue = dst & 0xff;
				int src = source[(int) position];
				int srcRed = src >> 16 & 0xff;
				int srcGreen = src >> 8 & 0xff;
				int srcBlue = src & 0xff;
				int red = 255 - ((255 - srcRed) * alpha >> 8);
				int green = 255 - ((255 - srcGreen) * alpha >> 8);
				int blue = 255 - ((255 - srcBlue) * alpha >> 8);
				target[targetOffset++] = 255 - (red * (255 - dstRed) >> 8) << 16
						| 255 - (green * (255 - dstGreen) >> 8) << 8
						| 255 - (blue * (255 - dstBlue) >> 8);
			}
			return;
		}
		for (; length > 0; length--)
		{
			int dst = target[targetOffset];
			int dstRed = dst >> 16 & 0xff;
			int dstGreen = dst >> 8 & 0xff;
			int dstBlue = dst & 0xff;
			int inverted = -source[(int) sourcePos];
			int srcRed = inverted >> 16 & 0xff;
			int srcGreen = inverted >> 8 & 0xff;
			int srcBlue = inverted & 0xff;
			int red = 65535 - srcRed * alpha;
			int green = 65535 - srcGreen * alpha;
			int blue = 65535 - srcBlue * alpha;
			target[targetOffset++] = 255 - (red * (255 - dstRed) >> 16) << 16
					| 255 - (green * (255 - dstGreen) >> 16) << 8
					| 255 - (blue * (255 - dstBlue) >> 16);
			// The position is truncated to an index on each read and moves by step per target
			// pixel.
			sourcePos += step;
		}
	}
}
