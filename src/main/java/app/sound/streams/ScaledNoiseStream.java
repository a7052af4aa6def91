/*
 * Scales each noise sample by volume, where 65536 keeps full amplitude.
 */
package app.sound.streams;

public class ScaledNoiseStream extends NoiseStream
{
   public int volume=0;

   public int readSample() { return super.readSample()*volume>>16; }
}
