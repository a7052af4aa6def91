/*
 * Darkens destination pixels by multiplying each RGB channel by the matching source channel and
 * dividing by 256. Both alpha bytes are ignored and written pixels have a zero top byte. Every
 * destination pixel in a run is overwritten. The run methods read the source forwards, backwards
 * from the span's end when reverse is set, or at truncated float positions stepped by xStep.
 */
package lorvalio.graphics.fastmemsprite;

/**
 * PixelBlender implementation for Multiply blending.
 * Alpha is ignored.
 */
public final class MultiplyBlend implements PixelBlender
{
    public int blendPixel(int destValue,int sourceValue)
    {
             
        // Source 128 over destination 200 gives 128*200 = 25600, shifted right 8 to 100. White
        // over white gives 65025 >> 8 = 254, so a white source still lowers a channel by one.
        // Products stay below 65536, so no channel spills into its neighbour.
        return ((((((sourceValue >> 16) & 0xFF) * ((destValue >> 16) & 0xFF)) >> 8) << 16) |
		        ((((((sourceValue >> 8) & 0xFF) * ((destValue >> 8) & 0xFF)) >> 8)) << 8) |
        	    (((((sourceValue & 0xFF) * (destValue & 0xFF)) >> 8))));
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

				destBuffer[destPtr++] = ((((((sourcePixel >> 16) & 0xFF) * red) >> 8) << 16) |
		        ((((((sourcePixel >> 8) & 0xFF) * green) >> 8)) << 8) |
        	    (((((sourcePixel & 0xFF) * blue) >> 8))));
				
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

				destBuffer[destPtr++] = ((((((sourcePixel >> 16) & 0xFF) * red) >> 8) << 16) |
		        ((((((sourcePixel >> 8) & 0xFF) * green) >> 8)) << 8) |
        	    (((((sourcePixel & 0xFF) * blue) >> 8))));
				
				--length;
			}             		
		}
    }

    public final void blendScaledRun(int[] sourceBuffer,float sourceXfp,int[] destBuffer,int destPtr,int length,float xStep,boolean reverse)
    {
		if(reverse)
		{
			int destPixel;
	    	// Reverse sampling starts at sourceXfp + length*xStep and subtracts xStep before each
	    	// read, so it visits the forward positions in the opposite order.
	    	sourceXfp = sourceXfp + (length * xStep);
			while(length > 0)
			{
				destPixel = destBuffer[destPtr];
				int red = ((destPixel >> 16) & 0xFF);
				int green = ((destPixel >> 8) & 0xFF);
				int blue = (destPixel & 0xFF);
				
				sourceXfp -= xStep;
				int sourcePixel = sourceBuffer[(int)sourceXfp];

				destBuffer[destPtr++] = ((((((sourcePixel >> 16) & 0xFF) * red) >> 8) << 16) |
		        ((((((sourcePixel >> 8) & 0xFF) * green) >> 8)) << 8) |
        	    (((((sourcePixel & 0xFF) * blue) >> 8))));
				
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

				destBuffer[destPtr++] = ((((((sourcePixel >> 16) & 0xFF) * red) >> 8) << 16) |
		        ((((((sourcePixel >> 8) & 0xFF) * green) >> 8)) << 8) |
        	    (((((sourcePixel & 0xFF) * blue) >> 8))));
				// The position advances after the read, so the first sample is taken at sourceXfp
				// itself.
				sourceXfp += xStep;
				--length;
			}   			
		} 
    }
}
