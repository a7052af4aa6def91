/*
 * Stand-in for the old JDK's sun.audio player, which no longer exists in the JDK.
 * AudioPlayer is one daemon thread that mixes every stream handed to start(InputStream):
 * it reads each with read(byte[],int,int) (-1 ends that stream), decodes the 8 kHz 8-bit
 * mu-law bytes to linear, adds them up and writes 16-bit signed mono samples at 8000 Hz to a
 * javax.sound.sampled SourceDataLine, held to real time even where the line never blocks.
 * When no line can be opened the thread is never started, so callers see a player that is
 * not alive.
 */
package sun.audio;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class AudioPlayer extends Thread
{
	/** Samples mixed and written per round: 20 ms at 8000 Hz. */
	private static final int CHUNK = 160;
	/** Line buffer in bytes: 100 ms of 16-bit mono at 8000 Hz. */
	private static final int LINE_BUFFER = 1600;
	/** Most the output may run ahead of the wall clock, in ns, before the loop sleeps. */
	private static final long MAX_AHEAD = 250000000L;
	/** Length of one sample at 8000 Hz, in ns. */
	private static final long SAMPLE_NANOS = 125000L;
	/** Linear value of each mu-law byte. */
	private static final int[] DECODE = new int[256];

	static
	{
		// G.711 mu-law: the byte is stored inverted; bits 4-6 are the exponent, bits 0-3 the
		// mantissa and bit 7 the sign (set means positive once inverted back).
		for (int i = 0; i < 256; i++)
		{
			int u = ~i & 0xff;
			int magnitude = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
			DECODE[i] = (u & 0x80) != 0 ? 0x84 - magnitude : magnitude - 0x84;
		}
	}

	public static final AudioPlayer player = new AudioPlayer();

	static
	{
		if (player.line != null)
			player.start();
	}

	private final SourceDataLine line;
	private final ArrayList<InputStream> streams = new ArrayList<InputStream>();

	private AudioPlayer()
	{
		super("AudioPlayer");
		setDaemon(true);
		SourceDataLine opened = null;
		try
		{
			AudioFormat format = new AudioFormat(8000f, 16, 1, true, false);
			opened = AudioSystem.getSourceDataLine(format);
			opened.open(format, LINE_BUFFER);
			opened.start();
		}
		catch (LineUnavailableException | RuntimeException e)
		{
			// No sound device (or no mixer that takes this format): stay silent and unstarted.
			if (opened != null)
				opened.close();
			opened = null;
		}
		line = opened;
	}

	/** Adds a stream to the mix; does nothing when no line is open. */
	public void start(InputStream in)
	{
		if (line == null || in == null)
			return;
		synchronized (streams)
		{
			if (!streams.contains(in))
				streams.add(in);
			streams.notifyAll();
		}
	}

	/** Takes a stream out of the mix. */
	public void stop(InputStream in)
	{
		synchronized (streams)
		{
			streams.remove(in);
		}
	}

	public void run()
	{
		byte[] in = new byte[CHUNK];
		int[] mix = new int[CHUNK];
		byte[] out = new byte[CHUNK * 2];
		long startNanos = System.nanoTime();
		long written = 0;
		while (true)
		{
			InputStream[] playing;
			synchronized (streams)
			{
				while (streams.isEmpty())
				{
					// The line runs dry while idle, so pacing starts over afterwards.
					written = 0;
					startNanos = System.nanoTime();
					try
					{
						streams.wait();
					}
					catch (InterruptedException e)
					{
						// Nobody should interrupt the player; keep waiting.
					}
				}
				playing = streams.toArray(new InputStream[streams.size()]);
			}

			Arrays.fill(mix, 0);
			for (InputStream s : playing)
			{
				int n;
				try
				{
					n = s.read(in, 0, CHUNK);
				}
				catch (IOException | RuntimeException e)
				{
					n = -1;
				}
				if (n < 0)
				{
					stop(s);
					continue;
				}
				// A short read leaves the rest of this round silent for that stream.
				for (int i = 0; i < n; i++)
					mix[i] += DECODE[in[i] & 0xff];
			}

			for (int i = 0; i < CHUNK; i++)
			{
				int v = mix[i];
				if (v > 32767)
					v = 32767;
				else if (v < -32768)
					v = -32768;
				out[2 * i] = (byte) v;
				out[2 * i + 1] = (byte) (v >> 8);
			}
			// Blocks while the line buffer is full, which paces the loop at 8000 samples a second.
			line.write(out, 0, out.length);
			written += CHUNK;

			// A line that never blocks (e.g. an ALSA null device) is paced by the wall clock.
			long ahead = written * SAMPLE_NANOS - (System.nanoTime() - startNanos);
			if (ahead > MAX_AHEAD)
			{
				try
				{
					Thread.sleep((ahead - MAX_AHEAD) / 1000000L, (int) ((ahead - MAX_AHEAD) % 1000000L));
				}
				catch (InterruptedException e)
				{
					// Keep playing.
				}
			}
		}
	}
}
