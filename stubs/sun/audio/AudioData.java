/*
 * Stand-in for the old JDK's sun.audio player, which no longer exists in the JDK.
 * AudioData only holds a byte array of 8 kHz 8-bit mu-law samples for an AudioDataStream.
 */
package sun.audio;

public class AudioData
{
	final byte[] buffer;

	public AudioData(byte[] buffer)
	{
		this.buffer = buffer;
	}
}
