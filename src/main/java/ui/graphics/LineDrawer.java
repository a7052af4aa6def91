package ui.graphics;

public class LineDrawer
{

/**
 * Clips the segment to the clip rectangle with outcodes, then plots it with Bresenham through the
 * canvas renderer.
 */
public static final	void drawLine(PixelCanvas dst,int x1,int y1,int x2,int y2,int color)
	{

	int c1 = ClipCode.outcode(dst,x1, y1);
	int c2 = ClipCode.outcode(dst,x2, y2);

	while ((c1 != 0)||(c2 != 0))
		{
		// Both ends lie outside the same side, so nothing is visible.
		if ((c1 & c2) != 0)
			return;

		int  outcode = (c1 != 0) ? c1 : c2;
		int  xNew , yNew;

		/* Now find intersection point;
		*
		* use formulas y = y1 + slope * (x - x1),
		* x = x1 + (1 / slope) * (y - y1)
		*/
		if ((outcode & ClipCode.BOTTOM) != 0)
			{
			// clipBottom and clipRight are exclusive, so the last row or column inside is one
			// less.
			yNew = dst.clipBottom - 1;
			xNew = x1 + (x2 - x1)*(yNew - y1)/(y2 - y1);
			}
		else if ((outcode & ClipCode.TOP) != 0)
			{
			yNew = dst.clipTop;
			xNew = x1 + (x2 - x1)*(yNew - y1)/(y2 - y1);
			}
		else if ((outcode & ClipCode.RIGHT) != 0)
			{
			xNew = dst.clipRight - 1;
			yNew = y1 + (y2 - y1)*(xNew - x1)/(x2 - x1);
			}
		else if ((outcode & ClipCode.LEFT) != 0)
			{
			xNew = dst.clipLeft;
			yNew = y1 + (y2 - y1)*(xNew - x1)/(x2 - x1);
			}
		else
			{
			return;
			}


		//Now we move outside point to intersection point to clip
		//and get ready for next pass.
		if (outcode == c1)
			{
			x1 = xNew;
			y1 = yNew;
			c1 = ClipCode.outcode(dst,x1, y1);
			}
		else
			{
			x2 = xNew;
			y2 = yNew;
			c2 = ClipCode.outcode(dst,x2, y2);
			}
		}

	dst.markDirty(x1,y1);
	// Bresenham's line algorithm
	int d = 0;
	int dx = x2 - x1;
	int s = 1;
	if (dx < 0)
		{
		dx = -dx;s = -s;
		}
	int dy = y2 - y1;
	int k = 1;
	if (dy < 0)
		{
		dy = -dy;k = -k;
		}
	int	width = dst.width;
	int[] pixels = dst.pixels;
	PixelOps dr = dst.renderer;
	int rowStep = k * width;
	// Shallow lines step x every pass and change row when the error exceeds half of dx. Steep
	// lines swap roles. For example 0,0 to 4,2 plots 0,0 1,0 2,1 3,1 4,2.
	if (dy <= dx)
		{		
		int half = dx / 2;
		// offset is a linear index into pixels. One row is rowStep, that is plus or minus width.
		int offset = y1 * width + x1;
		// The end point is included.
		while (x1 != x2 + s)
			{
			pixels[offset] = dr.drawPixel(pixels[offset],color);
			x1 += s;
			offset += s;
			d += dy;
			if (d > half)
				{
				d -= dx;
				offset += rowStep;
				}			
			}
		}
	else
		{
		int half = dy / 2;
		int offset = y1 * width + x1;
		while (y1 != y2 + k)
			{
			pixels[offset] = dr.drawPixel(pixels[offset],color);
			y1 += k;
			offset += rowStep;
			d += dx;
			if (d > half)
				{
				d -= dy;
				offset += s;
				}
			}
		}	
	

	dst.markDirty(x2,y2);
	}

}
