/*
 * Computes Cohen–Sutherland region bits for a point against a canvas clip; the right and bottom
 * edges are exclusive, so x equal to clipRight gets RIGHT.
 */
package ui.graphics;

class ClipCode
{

protected static int TOP = 1;
protected static int BOTTOM = 2;
protected static int LEFT = 4;
protected static int RIGHT = 8;

protected static int outcode(PixelCanvas dst,int x,int y)
	{
	int code;
	if (y >= dst.clipBottom)
		code = BOTTOM;
	else if (y < dst.clipTop)
		code = TOP;
	else
		code = 0;

	if (x >= dst.clipRight)
		code |= RIGHT;
	else if (x < dst.clipLeft)
		code |= LEFT;
	return code;
	}
}
