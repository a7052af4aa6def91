/*
 * Draws a rectangle outline with x2,y2 exclusive, clamping the edges to the clip and sending each
 * edge as one fillSpan with step 1 for rows and width for columns.
 */
package ui.graphics;

public class RectFiller
{

public final static void drawRect(PixelCanvas dst,int x1,int y1,int x2,int y2,int pixel)
	{
	PixelOps dr = dst.renderer;

        int pixels[] = dst.pixels;
        int width = dst.width;

	// After this x2,y2 are the last pixel inside; e.g. x from 10 to 20 covers columns 10 through
	// 19.
	x2--;y2--;
	int xMin = (x1 < dst.clipLeft)?dst.clipLeft:x1;
	int xMax = (x2 > dst.clipRight)?dst.clipRight:x2;
	int yMin = (y1 < dst.clipTop)?dst.clipTop:y1;
	int yMax = (y2 > dst.clipBottom)?dst.clipBottom:y2;


	// Each edge is drawn only when it is not cut off on its own side.
	if (y1 >= dst.clipTop)        //draw horizontal edges line here
		{
		dr.fillSpan(   pixel,
				pixels,
				y1*width + xMin,
				(xMax - xMin),
				1
		);
		}
	if (y2 < dst.clipBottom)
		{
		dr.fillSpan(   pixel,
				pixels,
				y2*width + xMin,
				(xMax - xMin),
				1
		);
		}
	if (x1 >= dst.clipLeft)
		{
		dr.fillSpan(   pixel,
				pixels,
				yMin*width + x1,
				(yMax - yMin),
				width
		);	
		}
	if (x2 < dst.clipRight)
		{
		// One extra pixel when the bottom edge is drawn, so the bottom-right corner is filled.
		dr.fillSpan(  pixel,
				pixels,
				yMin*width + x2,
				(y2 < dst.clipBottom) ? (yMax - yMin + 1) : (yMax - yMin),
				width
		);	
		}

	dst.markDirty(xMin,yMin);
	dst.markDirty(xMax,yMax);
	}
}
