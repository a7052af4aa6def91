/*
 * Hands out one output per owner component from a static table, trying the native player first and
 * falling back to this base class, whose play, stop and mute calls do nothing. dispose removes the
 * owner's entry, so the next getInstance builds a fresh output.
 */
package app.sound;

import java.awt.Component;
import java.util.Hashtable;

import app.sound.platform.NativeSoundOutput;

//
// Generic implementation. 
//
public class SoundOutput
{
	private static Hashtable instances = new Hashtable();
	
	Component component;
		
	public static SoundOutput getInstance(Component owner)
	{
		SoundOutput obj = (SoundOutput)instances.get(owner);		
		if (obj != null)
			return obj;
		
		try 
		{		
			System.out.println("Trying sunsound");
			// Catching Throwable also covers linkage errors raised while loading the native
			// player.
			obj = new NativeSoundOutput(owner);
			System.out.println("Using sun 8 bit ulaw as sound output");
		}
		catch (Throwable e) 
		{
			System.out.println(e);
			obj = new SoundOutput();
			System.out.println("No sound output available");
		}

		obj.component = owner;
		instances.put(owner,obj);
		return obj;
	}
	
	
	public void stopSound(SoundSource source)
	{
	}

	public void dispose()
	{
		instances.remove(component);
		component = null;
	}

	
	public void playSound(SoundSource source)
	{
	}
	
	public final void restartSound(SoundSource source)
	{
		source.rewind();
		playSound(source);
	}
	
	public boolean isPlaying(SoundSource source)
	{
	    if (source.stream == null) 
	    	return false;
	    
	    return true;
	}
	
	
	public synchronized void setMuted(boolean muted)
	{
		
	}
}
