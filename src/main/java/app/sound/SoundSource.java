/*
 * Default source: rewind and rate changes do nothing, and every sample is 0.
 */
package app.sound;

public class SoundSource
{
	public Object stream;
	
	public void rewind()
	{
	}
	
	public void setSampleRate(double srate)
	{
	}
	
	public int readSample()
	throws SoundException
	{
		return 0;
	}
}
