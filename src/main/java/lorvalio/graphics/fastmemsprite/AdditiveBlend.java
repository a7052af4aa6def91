/*
 * Brightens destination pixels by adding each source channel, scaled by the source alpha, and
 * clamping every channel at 255. blendPixel blends one pixel. blendRun walks length consecutive
 * source pixels, and blendScaledRun samples the source at a float position advanced by xStep. The
 * run methods repeat the blendPixel arithmetic inline, so a change to the formula must be made in
 * every copy. With reverse set, the source span is read from its end backwards while the
 * destination still advances forwards. The class holds no state.
 */
package lorvalio.graphics.fastmemsprite;

/**
 * PixelBlender implementation for Additive blending.
 */
public final class AdditiveBlend implements PixelBlender
{
    public int blendPixel(int destValue,int sourceValue)
    {
        int alpha = (sourceValue >> 24) & 0xFF;
        // A fully transparent source leaves the destination untouched, its alpha byte included;
        // every other path returns a value whose top byte is zero.
        if(alpha == 0) return destValue;
		int redSrc = (sourceValue & 0xFF0000);
		int greenSrc = (sourceValue & 0xFF00);
		int blueSrc = (sourceValue & 0xFF);
		
		int redDest = (destValue & 0xFF0000);
		int greenDest = (destValue & 0xFF00);
		int blueDest = (destValue & 0xFF);		
		// Each channel is scaled in place without shifting it down. Full red at alpha 255 gives
		// 0xFF0000*0xFF = 0xFE010000, which wraps negative in an int, but the arithmetic shift by
		// 8 and the mask keep only product bits 24–31, giving 0xFE0000 (red 254). Dividing by 256
		// means full alpha adds at most 254.
		int red = redDest + ((((redSrc * alpha) >> 8) & 0xFF0000));
		// The sum fits in bits 16–24, so clamping to 0xFF0000 stops a carry into the alpha byte.
		if(red > 0x00FF0000) red = 0x00FF0000;
		int green = greenDest + ((((greenSrc * alpha) >> 8) & 0xFF00));
		if(green > 0x0000FF00) green = 0x0000FF00;
		int blue = blueDest + ((((blueSrc * alpha) >> 8) & 0xFF));
		if(blue > 0x000000FF) blue = 0x000000FF;

		return (red | green | blue);		
    }
    
    public final void blendRun(int[] sourceBuffer,int sourcePtr,int[] destBuffer,int destPtr,int length,boolean reverse)
    {
        if(reverse)
        {
			// Start one past the span's last pixel; for sourcePtr 10 and length 3 the
			// pre-decrement then reads indices 12, 11, 10 into destPtr, destPtr+1, destPtr+2.
			sourcePtr += length;		
			int sourcePixel;
			while(length > 0)
			{
				sourcePixel = sourceBuffer[--sourcePtr];
				int alpha = (sourcePixel >> 24) & 0xFF;
				if(alpha != 0)
				{
					int redSrc = (sourcePixel & 0xFF0000);
					int greenSrc = (sourcePixel & 0xFF00);
					int blueSrc = (sourcePixel & 0xFF);
					int destPixel = destBuffer[destPtr];
					int redDest = (destPixel & 0xFF0000);
					int greenDest = (destPixel & 0xFF00);
					int blueDest = (destPixel & 0xFF);		
					int red = redDest + ((((redSrc * alpha) >> 8) & 0xFF0000));
					if(red > 0x00FF0000) red = 0x00FF0000;
					int green = greenDest + ((((greenSrc * alpha) >> 8) & 0xFF00));
					if(green > 0x0000FF00) green = 0x0000FF00;
					int blue = blueDest + ((((blueSrc * alpha) >> 8) & 0xFF));
					if(blue > 0x000000FF) blue = 0x000000FF;
		
					destBuffer[destPtr] = (red | green | blue);				
				}
				// The destination advances even for skipped transparent pixels, so source and
				// destination stay aligned.
				++destPtr;		
				--length;
			}			
        }
        else
        {
			// No reverse
			int sourcePixel;
			while(length > 0)
			{
				sourcePixel = sourceBuffer[sourcePtr++];
				int alpha = (sourcePixel >> 24) & 0xFF;
				if(alpha != 0)
				{
					int redSrc = (sourcePixel & 0xFF0000);
					int greenSrc = (sourcePixel & 0xFF00);
					int blueSrc = (sourcePixel & 0xFF);
					
					int destPixel = destBuffer[destPtr];
					int redDest = (destPixel & 0xFF0000);
					int greenDest = (destPixel & 0xFF00);
					int blueDest = (destPixel & 0xFF);		
					int red = redDest + ((((redSrc * alpha) >> 8) & 0xFF0000));
					if(red > 0x00FF0000) red = 0x00FF0000;
					int green = greenDest + ((((greenSrc * alpha) >> 8) & 0xFF00));
					if(green > 0x0000FF00) green = 0x0000FF00;
					int blue = blueDest + ((((blueSrc * alpha) >> 8) & 0xFF));
					if(blue > 0x000000FF) blue = 0x000000FF;
		
					destBuffer[destPtr] = (red | green | blue);	
				}
				++destPtr;		
				--length;
			}			                
        }
    }

    public final void blendScaledRun(int[] sourceBuffer,float sourceXfp,int[] destBuffer,int destPtr,int length,float xStep,boolean reverse)
    {
        if(reverse)
        {
	    	// Jump to the end of the sampled span and step back before each read. With sourceXfp
	    	// 2.0, xStep 0.5 and length 4, the reads land on 3.5, 3.0, 2.5, 2.0 (indices 3, 3, 2,
	    	// 2): the forward positions in reverse order.
	    	sourceXfp = sourceXfp + (length * xStep);		
			int sourcePixel;
			while(length > 0)
			{
				sourceXfp -= xStep;
				sourcePixel = sourceBuffer[(int)sourceXfp];
				int alpha = (sourcePixel >> 24) & 0xFF;
				if(alpha != 0)
				{
					int redSrc = (sourcePixel & 0xFF0000);
					int greenSrc = (sourcePixel & 0xFF00);
					int blueSrc = (sourcePixel & 0xFF);
					int destPixel = destBuffer[destPtr];
					int redDest = (destPixel & 0xFF0000);
					int greenDest = (destPixel & 0xFF00);
					int blueDest = (destPixel & 0xFF);		
					int red = redDest + ((((redSrc * alpha) >> 8) & 0xFF0000));
					if(red > 0x00FF0000) red = 0x00FF0000;
					int green = greenDest + ((((greenSrc * alpha) >> 8) & 0xFF00));
					if(green > 0x0000FF00) green = 0x0000FF00;
					int blue = blueDest + ((((blueSrc * alpha) >> 8) & 0xFF));
					if(blue > 0x000000FF) blue = 0x000000FF;
		
					destBuffer[destPtr] = (red | green | blue);				
				}
				++destPtr;
				--length;
			}    
        }
        else
        {
			// No reverse
			int sourcePixel;
			while(length > 0)
			{
				// The cast truncates the float position, so an xStep below 1 repeats source pixels
				// and one above 1 skips them.
				sourcePixel = sourceBuffer[(int)sourceXfp];
				int alpha = (sourcePixel >> 24) & 0xFF;
				if(alpha != 0)
				{
					int redSrc = (sourcePixel & 0xFF0000);
					int greenSrc = (sourcePixel & 0xFF00);
					int blueSrc = (sourcePixel & 0xFF);
					
					int destPixel = destBuffer[destPtr];
					int redDest = (destPixel & 0xFF0000);
					int greenDest = (destPixel & 0xFF00);
					int blueDest = (destPixel & 0xFF);		
					int red = redDest + ((((redSrc * alpha) >> 8) & 0xFF0000));
					if(red > 0x00FF0000) red = 0x00FF0000;
					int green = greenDest + ((((greenSrc * alpha) >> 8) & 0xFF00));
					if(green > 0x0000FF00) green = 0x0000FF00;
					int blue = blueDest + ((((blueSrc * alpha) >> 8) & 0xFF));
					if(blue > 0x000000FF) blue = 0x000000FF;
		
					destBuffer[destPtr] = (red | green | blue);	
				}
				sourceXfp += xStep;
				++destPtr;
				--length;
			}    
        }
    }
}
