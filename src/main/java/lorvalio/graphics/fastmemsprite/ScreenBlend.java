/*
 * Lightens destination pixels channel by channel with 255 minus (source times (255 minus
 * destination)) shifted right 8. Both alpha bytes are ignored and a zero top byte is written.
 * blendPixel handles one pixel. blendRun and blendScaledRun overwrite every destination pixel in
 * the run with the same inline formula, reading the source forwards, backwards from the span's end
 * when reverse is set, or at truncated float positions stepped by xStep.
 */
package lorvalio.graphics.fastmemsprite;

/**
 * PixelBlender implementation for Screen effect blending.
 */
public final class ScreenBlend implements PixelBlender
{
    public int blendPixel(int destValue,int sourceValue)
    {
             
        // A black source channel yields 255 whatever the destination. Source 255 over destination
        // 0 gives 255 - (65025 >> 8) = 1, and source 128 over destination 100 gives 255 - (19840
        // >> 8) = 178. The subtracted term is at most 254, so each channel stays in 1..255 and
        // never borrows from its neighbour.
        return ((((255 - ((((sourceValue >> 16) & 0xFF) * (255 - ((destValue >> 16) & 0xFF))) >> 8))) << 16) |
		        (((255 - (((((sourceValue >> 8) & 0xFF) * (255 - ((destValue >> 8) & 0xFF))) >> 8)))) << 8) |
        	    ((255 - (((((sourceValue & 0xFF) * (255 - (destValue & 0xFF))) >> 8))))));
    }
    
    public final void blendRun(int[] sourceBuffer,int sourcePtr,int[] destBuffer,int destPtr,int length,boolean reverse)
    {
        if(reverse)
        {
			int destPixel;
			sourcePtr += length; // Point to end and progress backwards
			while(length > 0)
			{
				destPixel = destBuffer[destPtr];
				int red = ((destPixel >> 16) & 0xFF);
				int green = ((destPixel >> 8) & 0xFF);
				int blue = (destPixel & 0xFF);
				
				int sourcePixel = sourceBuffer[--sourcePtr];

				destBuffer[destPtr++] =((255 - ((((sourcePixel >> 16) & 0xFF) * (255 - red)) >> 8)) << 16) |
						               ((255 - (((((sourcePixel >> 8) & 0xFF) * (255 - green))) >> 8)) << 8) |
						               (255 - ((((sourcePixel & 0xFF) * (255 - blue)) >> 8)));
				
				--length;
			}   
		}
		else
		{
			// No reverse.
			int destPixel;
			while(length > 0)
			{
				destPixel = destBuffer[destPtr];
				int red = ((destPixel >> 16) & 0xFF);
				int green = ((destPixel >> 8) & 0xFF);
				int blue = (destPixel & 0xFF);
				
				int sourcePixel = sourceBuffer[sourcePtr++];

				destBuffer[destPtr++] =((255 - ((((sourcePixel >> 16) & 0xFF) * (255 - red)) >> 8)) << 16) |
						               ((255 - (((((sourcePixel >> 8) & 0xFF) * (255 - green))) >> 8)) << 8) |
						               (255 - ((((sourcePixel & 0xFF) * (255 - blue)) >> 8)));
				
				--length;
			}             		
		}
    }

    public final void blendScaledRun(int[] sourceBuffer,float sourceXfp,int[] destBuffer,int destPtr,int length,float xStep,boolean reverse)
    {
		if(reverse)
		{
			int destPixel;
	    	// The reverse scaled read begins past the span's end and steps back by xStep before
	    	// each sample, mirroring the forward sample positions.
	    	sourceXfp = sourceXfp + (length * xStep);
			while(length > 0)
			{
				destPixel = destBuffer[destPtr];
				int red = ((destPixel >> 16) & 0xFF);
				int green = ((destPixel >> 8) & 0xFF);
				int blue = (destPixel & 0xFF);
				
				sourceXfp -= xStep;
				int sourcePixel = sourceBuffer[(int)sourceXfp];


				destBuffer[destPtr++] =((255 - ((((sourcePixel >> 16) & 0xFF) * (255 - red)) >> 8)) << 16) |
						               ((255 - (((((sourcePixel >> 8) & 0xFF) * (255 - green))) >> 8)) << 8) |
						               (255 - ((((sourcePixel & 0xFF) * (255 - blue)) >> 8)));
				
				--length;
			}   
		}
		else
		{
			// No reverse.			
			int destPixel;
			while(length > 0)
			{
				destPixel = destBuffer[destPtr];
				int red = ((destPixel >> 16) & 0xFF);
				int green = ((destPixel >> 8) & 0xFF);
				int blue = (destPixel & 0xFF);
				
				
				int sourcePixel = sourceBuffer[(int)sourceXfp];


				destBuffer[destPtr++] =((255 - ((((sourcePixel >> 16) & 0xFF) * (255 - red)) >> 8)) << 16) |
						               ((255 - (((((sourcePixel >> 8) & 0xFF) * (255 - green))) >> 8)) << 8) |
						               (255 - ((((sourcePixel & 0xFF) * (255 - blue)) >> 8)));
				// Advancing after the read makes the first sample fall at sourceXfp itself.
				sourceXfp += xStep;
				--length;
			}   			
		} 
    }
}
