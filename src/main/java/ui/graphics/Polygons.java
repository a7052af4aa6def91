/*
 * Draws open and closed outlines from flat x,y arrays by passing each pair of neighbouring points
 * to LineDrawer.drawLine.
 */
package ui.graphics;

public class Polygons
{

public final static void drawPolyline(PixelCanvas dst,int points[],int lineColor)
	throws 	RenderException
	{
	if ((points.length & 1) != 0)
		throw new RenderException("Odd number of coordinates");
	
	// Stopping two before the end keeps points[i + 3] in range; a single point draws nothing.
	for (int i = 0; i < points.length - 2; i += 2)
		LineDrawer.drawLine(dst,points[i],points[i + 1],points[i + 2],points[i + 3],
				lineColor);
	}

public final static void drawPolygon(PixelCanvas dst,int ox,int oy,int points[],int lineColor)
	throws 	RenderException
	{
	if ((points.length & 1) != 0)
		throw new RenderException("Odd number of coordinates");

	// Offsets ox,oy are added to each point; a single point only draws the zero-length closing
	// line.
	int x1 = points[0] + ox;
	int y1 = points[1] + oy;
	
	for (int i = 2; i < points.length; i += 2)
		{
		int x2 = points[i] + ox;
		int y2 = points[i + 1] + oy;
		LineDrawer.drawLine(dst,x1,y1,x2,y2,
				lineColor);
		x1 = x2;
		y1 = y2;
		}
	// The last point is joined back to the first.
	LineDrawer.drawLine(dst,x1,y1,points[0] + ox,points[1] + oy,
			lineColor);
	}

}
