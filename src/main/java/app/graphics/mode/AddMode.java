/*
 * Adds packed 0xRRGGBB pixels channel by channel, clamping each sum to that channel's maximum, so
 * repeated drawing brightens toward white. A source pixel of 0 leaves the destination as it is.
 * The methods share this arithmetic and differ only in how they step through the source and
 * destination arrays.
 */
package app.graphics.mode;

import ui.graphics.PixelOps;

public class AddMode extends PixelOps
{
/**
 * a is the destination and b the source; e.g. a=0x80F000, b=0x902020 gives red 0x1100000 clamped
 * to 0xff0000, green 0x11000 clamped to 0xff00 and blue 0x20, so 0xffff20.
 */
protected int drawPixel(int a, int b) 
{
	int fgr, fgg, fgb;
	int bgr, bgg, bgb; //bkgd color components

	if (b==0) return a;

	fgr = b & 0xff0000;
	fgg = b & 0xff00;
	fgb = b & 0xff;
	bgr = a & 0xff0000;
	bgg = a & 0xff00;
	bgb = a & 0xff;

	// Channels stay at their bit positions, so a sum can spill one bit into the next channel
	// (green 0xff00+0xff00 = 0x1fe00); clamping before the OR keeps that carry out.
	fgr = bgr + fgr; if (fgr > 0xff0000) fgr = 0xff0000;
	fgg = bgg + fgg; if (fgg > 0xff00) fgg = 0xff00;
	fgb = bgb + fgb; if (fgb > 0xff) fgb = 0xff;
	
	return fgr | fgg | fgb; 
}
    
protected void copyRow(int[] src, int sp, int[] dst, int dp, int width)
    {
	// Add src to dst, clamping each channel.
	// Accumulate in 3 registers.
	int fgr, fgg, fgb;
	int bgr, bgg, bgb;
	int a, b;

	while (width > 0)
	{
	    width--;

	    a = src[sp++];
	    // Skipped pixels must still advance dp so both indices stay in step.
	    if (a==0) {dp++; continue;}

	    fgr = a & 0xff0000;
	    fgg = a & 0xff00;
	    fgb = a & 0xff;

	    b = dst[dp];
	    bgr = b & 0xff0000;
	    bgg = b & 0xff00;
	    bgb = b & 0xff;

	    fgr = bgr + fgr; if (fgr > 0xff0000) fgr = 0xff0000;
	    fgg = bgg + fgg; if (fgg > 0xff00) fgg = 0xff00;
	    fgb = bgb + fgb; if (fgb > 0xff) fgb = 0xff;

	    dst[dp++] = fgr | fgg | fgb;
	}
    }

     
/**
 * The color's channels are masked once outside the loop, and dp moves by stride, so one call can
 * fill a row or an evenly spaced run.
 */
protected void fillSpan(int color, int[] dst, int dp, int width, int stride)
    {
	int a, b, fgr, fgg, fgb, bgr, bgg, bgb;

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

	    bgr = bgr + fgr; if (bgr > 0xff0000) bgr = 0xff0000;
	    bgg = bgg + fgg; if (bgg > 0xff00) bgg = 0xff00;
	    bgb = bgb + fgb; if (bgb > 0xff) bgb = 0xff;	    
    
	    dst[dp] = bgr | bgg | bgb;
	    dp += stride;
	}
    }

protected void blitSpan(int[] src, int sframe, int sp, int slen, int stride, int[] dst, int dp, int width, int dstride)
    {
	// Add src to dst, clamping each channel.
	// Accumulate in 3 registers.
	int a, b, fgr, fgg, fgb, bgr, bgg, bgb;

	while (width > 0)
	{
	    width--;
	    
	    a = src[sframe + sp];
	    
	    // The source index wraps to 0, not to sp-slen: with slen=4 and stride=3, sp=3 becomes 0
	    // rather than 2.
	    if (a==0) {dp += dstride; sp += stride; if (sp >= slen) sp = 0; continue;} 

	    fgr = a & 0xff0000;
	    fgg = a & 0xff00;
	    fgb = a & 0xff;

	    b = dst[dp];
	    bgr = b & 0xff0000;
	    bgg = b & 0xff00;
	    bgb = b & 0xff;

	    fgr = bgr + fgr; if (fgr > 0xff0000) fgr = 0xff0000;
	    fgg = bgg + fgg; if (fgg > 0xff00) fgg = 0xff00;
	    fgb = bgb + fgb; if (fgb > 0xff) fgb = 0xff;

	    dst[dp] = fgr | fgg | fgb;
	    dp += dstride;
	    sp += stride;
	    if (sp >= slen) sp = 0;		
	}
    }
    
protected void blendRow (int[] src, int sp, int[] dst, int dp, int width, int sb)
    {
	// The source position is 16.16 fixed point, advanced by sb per pixel.
	// Accumulate in 3 registers.
	int a, b, fgr, fgg, fgb, bgr, bgg, bgb;

	while (width > 0)
	{
	    width--;
	    // With sb=0x8000 the source indices go 0,0,1,1,2, stretching the source to twice its
	    // width.
	    a = src[sp >> 16];
	    if (a==0) {sp += sb; dp++; continue;} 

	    fgr = a & 0xff0000;
	    fgg = a & 0xff00;
	    fgb = a & 0xff;

	    b = dst[dp];
	    bgr = b & 0xff0000;
	    bgg = b & 0xff00;
	    bgb = b & 0xff;

	    fgr = bgr + fgr; if (fgr > 0xff0000) fgr = 0xff0000;
	    fgg = bgg + fgg; if (fgg > 0xff00) fgg = 0xff00;
	    fgb = bgb + fgb; if (fgb > 0xff) fgb = 0xff;

	    dst[dp] = fgr | fgg | fgb;
	    sp += sb;
	    dp ++;
	}
    }
}
