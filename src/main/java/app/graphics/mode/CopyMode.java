/*
 * Replaces destination pixels with source ones, zeros included, using the same array walks as the
 * blending modes.
 */
package app.graphics.mode;

import ui.graphics.PixelOps;

/**
 * The implementation of modes that just replace.
 */
public class CopyMode extends PixelOps
{
	protected int drawPixel(int dst, int src) {return src;}
	
	protected void copyRow(int[] isrc, int sp, int[] idst, int dp, int w)
	{
		while (w > 0) {w--; idst[dp++] = isrc[sp++];}
	}
	protected void fillSpan(int c, int[] idst, int dp, int w, int sb)
	{
		while (w > 0) {w--; idst[dp] = c; dp += sb;}
	}
	protected void blitSpan(int[] isrc, int iframe, int sp, int st, int sb, int[] idst, int dp, int w, int db)
	{
		while (w > 0) {w--; idst[dp] = isrc[iframe + sp]; sp += sb; if (sp >= st) sp = 0; dp += db;}
	}
	protected void blendRow(int[] isrc, int sp, int[] idst, int dp, int w, int sb)
	{
		// The shifted position is masked to 16 bits, so even a negative sp yields an index from 0
		// to 65535.
		while (w > 0) {w--; idst[dp++] = isrc[(sp >> 16) & 0xffff]; sp += sb;}	
	}
}
