/*
 * Darkens destination pixels by subtracting each source channel, scaled by the source alpha, and
 * clamping every channel at 0. The single-pixel, run and scaled-run methods repeat the same
 * arithmetic inline, so a change to the formula must be made in each copy. Reverse reads the
 * source span from its end backwards while the destination advances forwards. Transparent source
 * pixels leave their destination pixel unchanged.
 */
package lorvalio.graphics.fastmemsprite;

/**
 * PixelBlender implementation for Subtractive blending.
 */
public final class SubtractiveBlend implements PixelBlender
{
    public int blendPixel(int destValue,int sourceValue)
    {
        int alpha = (sourceValue >> 24) & 0xFF;
        // A zero alpha returns the destination as is, keeping its alpha byte; other results have a
        // zero top byte.
        if(alpha == 0) return destValue;
		int redSrc = (sourceValue & 0xFF0000);
		int greenSrc = (sourceValue & 0xFF00);
		int blueSrc = (sourceValue & 0xFF);
		
		int redDest = (destValue & 0xFF0000);
		int greenDest = (destValue & 0xFF00);
		int blueDest = (destValue & 0xFF);		
		// Destination red 150, source red 200 and alpha 128 give 0xC80000*128 >> 8 = 0x640000 (red
		// 100), so the result is 50. The mask after the shift keeps bits 24–31 of the product,
		// which stay correct even when large red values overflow an int.
		int red = redDest - ((((redSrc * alpha) >> 8) & 0xFF0000));
		// Both terms sit in bits 16–23, so only a negative difference can leave that range, and it
		// is clamped to 0.
		if(red < 0) red = 0;
		int green = greenDest - ((((greenSrc * alpha) >> 8) & 0xFF00));
		if(green < 0) green = 0;
		int blue = blueDest - ((((blueSrc * alpha) >> 8) & 0xFF));
		if(blue < 0) blue = 0;

		return (red | green | blue);		
    }
    
    public final void blendRun(int[] sourceBuffer,int sourcePtr,int[] destBuffer,int destPtr,int length,boolean reverse)
    {
        if(reverse)
        {
			// Moving sourcePtr one past the span's end lets the pre-decrement read the source from
			// last to first.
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
					int red = redDest - ((((redSrc * alpha) >> 8) & 0xFF0000));
					if(red < 0) red = 0;
					int green = greenDest - ((((greenSrc * alpha) >> 8) & 0xFF00));
					if(green < 0) green = 0;
					int blue = blueDest - ((((blueSrc * alpha) >> 8) & 0xFF));
					if(blue < 0) blue = 0;
		
					destBuffer[destPtr] = (red | green | blue);				
				}
				// destPtr advances even for transparent pixels, so each destination slot stays
				// paired with its source pixel.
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
					int red = redDest - ((((redSrc * alpha) >> 8) & 0xFF0000));
					if(red < 0) red = 0;
					int green = greenDest - ((((greenSrc * alpha) >> 8) & 0xFF00));
					if(green < 0) green = 0;
					int blue = blueDest - ((((blueSrc * alpha) >> 8) & 0xFF));
					if(blue < 0) blue = 0;
		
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
	    	// With sourceXfp 0.0, xStep 1.5 and length 2, reverse reads start at 3.0 and land on
	    	// 1.5 then 0.0 (indices 1 and 0): the forward positions in reverse order.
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
					int red = redDest - ((((redSrc * alpha) >> 8) & 0xFF0000));
					if(red < 0) red = 0;
					int green = greenDest - ((((greenSrc * alpha) >> 8) & 0xFF00));
					if(green < 0) green = 0;
					int blue = blueDest - ((((blueSrc * alpha) >> 8) & 0xFF));
					if(blue < 0) blue = 0;
		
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
					int red = redDest - ((((redSrc * alpha) >> 8) & 0xFF0000));
					if(red < 0) red = 0;
					int green = greenDest - ((((greenSrc * alpha) >> 8) & 0xFF00));
					if(green < 0) green = 0;
					int blue = blueDest - ((((blueSrc * alpha) >> 8) & 0xFF));
					if(blue < 0) blue = 0;
		
					destBuffer[destPtr] = (red | green | blue);	
				}
				// The position advances after the read, so the first sample is taken at sourceXfp
				// itself, truncated to an index.
				sourceXfp += xStep;
				++destPtr;
				--length;
			}    
        }
    }
}
