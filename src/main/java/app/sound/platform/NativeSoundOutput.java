/*
 * Plays sources through the shared AudioPlayer: starting one wraps it in a SoundStream stored in
 * its stream field and records it in active, while stopping halts that stream, clears the field
 * and drops the source from the list. The enabled flag gates play and stop requests; setMuted
 * flips it and stops every active source when muting.
 */
package app.sound.platform;

import java.awt.Component;
import java.io.InputStream;
import java.util.Vector;

import app.sound.SoundOutput;
import app.sound.SoundSource;
import app.sound.SoundUnavailableException;

import sun.audio.AudioPlayer;

public class NativeSoundOutput extends SoundOutput
{
	Vector active = new Vector();
	boolean enabled = true;
	
	public void stopSound(SoundSource source)
	{
		if (!enabled) 
			return;

		doStopSound(source);
	}

	public void dispose()
	{
		// Disabling first makes play and stop calls during teardown return early.
		enabled = false;
		System.out.println("stopping all sounds..");
		for (int i=0;i<active.size();i++)
		{
			SoundSource source = (SoundSource)active.elementAt(i);
			System.out.println( source);
			if (source.stream != null)
			{
				AudioPlayer.player.stop( (InputStream)source.stream);
				source.stream = null;
			}			
		}	
		active.removeAllElements();
		super.dispose();
	}
	
	/**
	 * Probes the player by starting an empty source; the field initializers have already run, so
	 * enabled is true and the play goes through.
	 */
	public NativeSoundOutput(Component owner)
		throws SoundUnavailableException
	{
		super();		
		
		SoundSource source = new SoundSource();
		restartSound(source);
		Thread.yield();
		if (! AudioPlayer.player.isAlive())
			throw new SoundUnavailableException();		
	}
	
	private void doStopSound(SoundSource source)
	{
		if (source.stream != null)
		{
			active.removeElement(source);
			AudioPlayer.player.stop( (InputStream)source.stream);
			source.stream = null;
		}
	}
		
	
	public void playSound(SoundSource source)
	{
		if (!enabled) 
			return;
		
		doStartSound(source);
	}
	
	private void doStartSound(SoundSource source)
	{
		// A source already in the list, or one whose stream is still set, is not started again.
		if (active.indexOf(source) != -1)
			return;

		if (source.stream == null)
		{
			SoundStream stream = new SoundStream(source);
			stream.owner =this;
			source.stream = stream;
			source.setSampleRate(8000);
			AudioPlayer.player.start( (InputStream)source.stream);
			active.addElement(source);
		}
	}
	
	public void setMuted(boolean muted)
	{	
		if (enabled == !muted) 
			return;
		
		if (muted)
		{
			// Stopping removes the source from the list, so walk it backwards.
			for (int i=active.size()-1;i>=0;i--)
				doStopSound((SoundSource)active.elementAt(i));
		}
		else
		{
			for (int i=0;i<active.size();i++)
				doStartSound((SoundSource)active.elementAt(i));
		}
								
		enabled = !muted;
	}
}
