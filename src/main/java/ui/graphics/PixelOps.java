/*
 * Base pixel operation whose methods only print a not-supported message; drawPixel returns the new
 * pixel and the others write nothing. Drawing code calls these through a canvas's renderer, so a
 * subclass such as the default CopyMode supplies the real work.
 */
package ui.graphics;

public class PixelOps
{

protected int drawPixel(int prev, int newpix)
	{
	System.out.println("** not supported");
	return newpix;
	}

protected void copyRow(int[] src,int sp,int[] dst,int dstPx,int n)
	{
	System.out.println("** not supported");
	}

protected void fillSpan(int pixel,int[] dst,int off,int n,int dy)
	{
	System.out.println("** not supported");
	}

protected void blitSpan(int[] newpixels,
		int off,
		int sp,
		int slen, int stride,
		int[] pixels,
		int px,
		int width,
		int dstride)
	{
	System.out.println("** not supported");
	}

protected void blendRow(int[] src,int sp,int[] dst,int dp,int n,int sb)
	{
	System.out.println("** not supported");
	}


}
