import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;

import app.sound.SoundOutput;
import app.sound.platform.NativeSoundOutput;
import app.sound.streams.ResamplingStream;

/**
 * Plays the start-light click through the game's own sound path into the ALSA file device set up
 * by src/test/resources/SoundTest.conf (ALSA_CONFIG_PATH, given to this test only in pom.xml),
 * then mutes the way the mute button does and checks that the next click stays silent.
 * Runs only in that surefire execution (e.g. not in the default one under -Dtest=SoundTest).
 */
public class SoundTest
{
	/** Written by the ALSA file device: 16-bit signed little-endian mono at 8000 Hz. */
	static final File OUTPUT = new File("target/SoundTest.raw");

	/** Samples written to the output so far. */
	static long written()
	{
		return OUTPUT.length() / 2;
	}

	/** Largest absolute amplitude among the samples from index from (inclusive) to to. */
	static int peak(long from, long to)
			throws Exception
	{
		int peak = 0;
		try (RandomAccessFile in = new RandomAccessFile(OUTPUT, "r"))
		{
			byte[] data = new byte[(int) (to - from) * 2];
			in.seek(from * 2);
			in.readFully(data);
			for (int i = 0; i < data.length; i += 2)
			{
				int v = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
				peak = Math.max(peak, Math.abs(v));
			}
		}
		return peak;
	}

	@Test
	public void clickIsHeardUntilMuted()
			throws Exception
	{
		assumeTrue("needs ALSA_CONFIG_PATH", System.getenv("ALSA_CONFIG_PATH") != null);
		GameEngine engine = new GameEngine();
		SoundPlayer sound = new SoundPlayer(engine);
		try
		{
			assertTrue("no sound line: is ALSA_CONFIG_PATH set to SoundTest.conf?",
					SoundOutput.getInstance(engine) instanceof NativeSoundOutput);

			// The probe stream keeps the line fed with silence; everything already in the file
			// was mixed before the click was started.
			Thread.sleep(500);
			long start = written();
			sound.playCompressed(SoundPlayer.clickSample);
			Thread.sleep(1500);
			long end = written();
			int silence = peak(0, start);
			int click = peak(start, end);
			System.out.println("silence peak " + silence + ", click peak " + click
					+ " in samples " + start + ".." + end);
			assertEquals("silence before the click", 0, silence);
			assertTrue("click peak " + click, click > 4000);

			// A click that played to its end is heard again when it is played once more.
			ResamplingStream again = new ResamplingStream(SoundPlayer.clickSample);
			again.setTargetRate(8000.0);
			sound.play(again);
			Thread.sleep(1500);
			long replay = written();
			sound.play(again);
			Thread.sleep(1500);
			int second = peak(replay, written());
			assertTrue("replayed click peak " + second, second > 4000);

			// Muted as by the mute button; what the player still had buffered is let out first.
			sound.setMuted(true);
			Thread.sleep(700);
			long muted = written();
			sound.playCompressed(SoundPlayer.clickSample);
			Thread.sleep(1500);
			long after = written();
			int rest = peak(muted, after);
			System.out.println("after mute: " + (after - muted) + " samples, peak " + rest);
			assertEquals("sound after mute", 0, rest);
		}
		finally
		{
			sound.release();
		}
	}
}
