/*
 * Subtracts each channel of a packed 0xRRGGBB source from the destination, floored at 0, so
 * drawing darkens toward black; a source of 0 changes nothing. The methods repeat one arithmetic
 * over the same array walks used for additive drawing.
 */
package app.graphics.mode;

import ui.graphics.PixelOps;

public class SubtractMode extends PixelOps
{
	/**
	 * a is the destination and b is taken from it; e.g. a=0x805010, b=0x302040 gives red 0x500000,
	 * green 0x3000, and blue 0x10-0x40 is negative so 0, giving 0x503000.
	 */
	protected int drawPixel(int a, int b) 
	{
		int fgr, fgg, fgb;
		int bgr, bgg, bgb;

		if (b==0) return a;

		fgr = b & 0xff0000;
		fgg = b & 0xff00;
		fgb = b & 0xff;
		bgr = a & 0xff0000;
		bgg = a & 0xff00;
		bgb = a & 0xff;

		// A negative difference would borrow from the channel above once ORed in, so each one is
		// clamped to 0 first.
		fgr = bgr - fgr; if (fgr < 0) fgr = 0;
		fgg = bgg - fgg; if (fgg < 0) fgg = 0;
		fgb = bgb - fgb; if (fgb < 0) fgb = 0;
		
		return fgr | fgg | fgb; 
	}
		
	protected void copyRow(int[] src, int sp, int[] dst, int dp, int width)
	{
		int fgr, fgg, fgb;
		int bgr, bgg, bgb;
		int a, b;

		while (width > 0)
		{
			width--;

			a = src[sp++];
			// Skipped pixels still advance dp so source and destination stay aligned.
			if (a==0) {dp++; continue;}

			fgr = a & 0xff0000;
			fgg = a & 0xff00;
			fgb = a & 0xff;

			b = dst[dp];
			bgr = b & 0xff0000;
			bgg = b & 0xff00;
			bgb = b & 0xff;

			fgr = bgr - fgr; if (fgr < 0) fgr = 0;
			fgg = bgg - fgg; if (fgg < 0) fgg = 0;
			fgb = bgb - fgb; if (fgb < 0) fgb = 0;	    

			dst[dp++] = fgr | fgg | fgb;
		}
	}

	protected void fillSpan(int color, int[] dst, int dp, int width, int stride)
	{
		int a, b, fgr, fgg, fgb, bgr, bgg, bgb;

		// A zero color subtracts nothing from any channel, so the fill returns before touching
		// dst.
		if (color==0) return;

		a = color;
		fgr = a & 0xff0000;
		fgg = a & 0xff00;
		fgb = a & 0xff;

		while (width > 0)
		{
			width--;

			b = dst[dp];
			bgr = b & 0xff0000;
			bgg = b & 0xff00;
			bgb = b & 0xff;

			bgr = bgr - fgr; if (bgr < 0) bgr = 0;
			bgg = bgg - fgg; if (bgg < 0) bgg = 0;
			bgb = bgb - fgb; if (bgb < 0) bgb = 0;	    

			dst[dp] = bgr | bgg | bgb;
			dp += stride;
		}
    }

	protected void blitSpan(int[] src, int sframe, int sp, int slen, int stride, int[] dst, int dp, int width, int dstride)
	{
		int a, b, fgr, fgg, fgb, bgr, bgg, bgb;

		while (width > 0)
		{
			width--;
			
			a = src[sframe + sp];
			
			// The skip path steps and wraps sp exactly as the write path does, or later pixels
			// would read the wrong source offset.
			if (a==0) {dp += dstride; sp += stride; if (sp >= slen) sp = 0; continue;} 

			fgr = a & 0xff0000;
			fgg = a & 0xff00;
			fgb = a & 0xff;

			b = dst[dp];
			bgr = b & 0xff0000;
			bgg = b & 0xff00;
			bgb = b & 0xff;

			fgr = bgr - fgr; if (fgr < 0) fgr = 0;
			fgg = bgg - fgg; if (fgg < 0) fgg = 0;
			fgb = bgb - fgb; if (fgb < 0) fgb = 0;

			dst[dp] = fgr | fgg | fgb;
			dp += dstride;
			sp += stride;
			if (sp >= slen) sp = 0;			
		}
    }
	
	protected void blendRow (int[] src, int sp, int[] dst, int dp, int width, int sb)
	{
		int a, b, fgr, fgg, fgb, bgr, bgg, bgb;

		while (width > 0)
		{
			width--;
			a = src[sp >> 16];
			if (a==0) {sp += sb; dp++; continue;} 

			fgr = a & 0xff0000;
			fgg = a & 0xff00;
			fgb = a & 0xff;

	    	b = dst[dp];
			bgr = b & 0xff0000;
			bgg = b & 0xff00;
			bgb = b & 0xff;

			fgr = bgr - fgr; if (fgr < 0) fgr = 0;
			fgg = bgg - fgg; if (fgg < 0) fgg = 0;
			fgb = bgb - fgb; if (fgb < 0) fgb = 0;

			dst[dp] = fgr | fgg | fgb;
			sp += sb;
			dp ++;
		}
    }
}
