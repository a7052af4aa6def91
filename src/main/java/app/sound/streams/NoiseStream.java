/*
 * Generates noise by adding three seeds into each other, drawing a new value only when counter,
 * raised by 256 per read, exceeds period; the short cast makes the value signed.
 */
package app.sound.streams;

import app.sound.SoundSource;

public class NoiseStream extends SoundSource
{
   int []seeds={306258757, 1127502403, 3429189};
   public int period=256;
   private int counter=0;
   private int value=0;

   public int readSample(){
		counter +=  256;
		if (counter > period){
		    	seeds[0] += seeds[1];
		    	seeds[1] += seeds[2];
		    	seeds[2] += seeds[0];
		    	seeds[0] += 1;
		    	value = seeds[0] & 0xffff;
		    	counter %= period;
		}
		return (short)value;
	}
}
