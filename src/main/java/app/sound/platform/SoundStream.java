/*
 * Feeds a SoundSource to the player as a byte stream: each read takes a sample, keeps bits 8 to 15
 * and maps them through a 256-entry mu-law table built once at class load. Both read methods treat
 * a SoundException as the end of the stream.
 */
package app.sound.platform;

import app.sound.SoundException;
import app.sound.SoundSource;

import sun.audio.AudioData;
import sun.audio.AudioDataStream;

public class SoundStream
extends AudioDataStream

{
	public NativeSoundOutput owner;
	private static byte[] silenceBytes = { 127 };
	private static AudioData silenceData;       
	private static byte[] ulawTable = new byte[256];
	
	public SoundSource source;

	static
	{
		int i;
		// Slot i&0xff holds the code for i<<8, matching the read path: sample -256 gives byte
		// 0xff, and slot 0xff holds the code for -256.
		for (i=-128;i<128;i++) 
			ulawTable[i&0xff]=  (byte)MuLaw.encodeMuLaw( (short) (i<<8)); 

		silenceData = new AudioData(silenceBytes);
	}

	SoundStream(SoundSource source)
	{
		super(silenceData);		
		this.source =source;
	}
	
	
	public final int read()
	{
		int val; 

		try 
		{
			val = source.readSample();
			val >>= 8;
			val &= 0xff; 
		
			val = ulawTable [val];
			return val & 0xff;
		}
		catch (SoundException e)
		{
			// owner is set before playback starts. A failing source leaves the active list, loses its
			// stream so it can be played again, and the stream ends with -1.
			owner.active.removeElement(source);
			source.stream = null;
			return -1;
		}
	}

    
	/**
	 * On failure it returns -1 even if some bytes were already written to data.
	 */
	public final int read(byte[] data, int offset, int length)
	{
		int val;
		int i; 

		try
		{
	   	for (i=0;i<length;i++) 
	   	{
    		val = source.readSample();
	    	val >>= 8;
    		val &= 0xff;
    	
    		data[offset+i]= ulawTable [val];
    	}
    	return length;
    	}
	    catch (SoundException e)
	    {
	    	owner.active.removeElement(source);
	    	source.stream = null;
	    	return -1;
	    }	
	} 
}
