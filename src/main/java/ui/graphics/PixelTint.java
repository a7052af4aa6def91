/*
 * Moves every pixel of the canvas toward color by density, a fraction out of 65536; e.g. density
 * 32768 takes red 0 toward 255 to 127. The top byte of each result is zero.
 */
package ui.graphics;

public class	PixelTint
{		

public static final void tintPixels(PixelCanvas dst,int color,int density)
	{
	int dr = (color >>16) & 0xff;
	int dg = (color >>8) & 0xff;
	int db = color & 0xff;
	int n = dst.width * dst.height;
	int ptr[] = dst.pixels;

	for (int i = 0; i < n; ++i)
		{
		int c1 = ptr[i];		
		int b = c1 & 0xff;
		int g = (c1 >> 8) & 0xff;
		int r = (c1 >> 16) & 0xff;

		r = ((dr - r) * density >> 16) + r;
		g = ((dg - g) * density >> 16) + g;
		b = ((db - b) * density >> 16) + b;

		ptr[i] = r << 16 | g << 8 | b;
		}
	}
}
