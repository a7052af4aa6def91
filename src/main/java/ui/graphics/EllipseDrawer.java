/*
 * Draws the outline of an axis-aligned ellipse in the box x1,y1 to x2,y2, writing lineColor
 * straight into the pixel array and checking each point against the clip, then marks both box
 * corners dirty.
 */
package ui.graphics;

public class EllipseDrawer
{


public final static void drawEllipse(PixelCanvas dst,int x1,int y1,int x2,int y2,int lineColor)
	{
   	int pixels[] = dst.pixels;
	int width = dst.width;

	int top = dst.clipTop * width;
	int bottom = dst.clipBottom * width;

	int le = x2 - x1,
	    hh = y2 - y1,
	    as = (le * le >> 2),
	    a = le >> 1,
	    bs = (hh * hh >> 2),
	    c = (y1 + (hh >> 1)) * width;
	int xb = x1;
	int ya = c;
	int xc = x2;
	int yb = c;

	boolean  leftVisible = (xb >= dst.clipLeft)&&(xb < dst.clipRight),
		 rightVisible = (xc >= dst.clipLeft)&&(xc < dst.clipRight);
	boolean  lowerVisible, upperVisible;
	// ya and yb are offsets, not rows, so they are compared with clipTop*width and
	// clipBottom*width.
	lowerVisible = upperVisible = (ya >= top)&&(ya < bottom);

	if (lowerVisible)
		{
		if (leftVisible)
			pixels[c + x1] = lineColor;
		if (rightVisible)
			pixels[c + x2] = lineColor;
		}

	int as2 = as << 1;
	int bs2 = bs << 1;
	int w = a * bs;
	int d = w << 1;
	int j = 0;

	// the outline is walked outwards from the horizontal axis,
	// mirrored into the rows below (ya) and above (yb)
	while (a > 0)
		{
		// A positive w steps one row away from the axis; otherwise both sides step one column
		// inward, and the walk ends when a reaches zero.
		if (w > 0)
			{
			ya += width;
			yb -= width;
			j += as2;
			w -= j;
	
			lowerVisible = (ya >= top)&&(ya < bottom);
			upperVisible = (yb >= top)&&(yb < bottom);
			}
		else
			{
			a--;
			xb++;
			xc--;
			d -= bs2;
			w += d;

			leftVisible = (xb >= dst.clipLeft)&&(xb < dst.clipRight);
			rightVisible = (xc >= dst.clipLeft)&&(xc < dst.clipRight);
			}
		
		if (lowerVisible)
			{
			if (leftVisible)
				pixels[ya + xb] = lineColor;
			if (rightVisible)
				pixels[ya + xc] = lineColor;
			}
		if (upperVisible)
			{
			if (leftVisible)
				pixels[yb + xb] = lineColor;
			if (rightVisible)
				pixels[yb + xc] = lineColor;
			}
		}

	dst.markDirty(x1,y1);
	dst.markDirty(x2,y2);
	}


}
