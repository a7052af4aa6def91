/*
 * Stand-in for the old JDK's sun.audio player, which no longer exists in the JDK.
 * AudioDataStream reads the bytes of an AudioData; subclasses may override read to
 * produce their own mu-law bytes for AudioPlayer.
 */
package sun.audio;

import java.io.ByteArrayInputStream;

public class AudioDataStream extends ByteArrayInputStream
{
	public AudioDataStream(AudioData data)
	{
		super(data.buffer);
	}
}
