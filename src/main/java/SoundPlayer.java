/*
 * Plays short sound effects through a SoundOutput taken from the game engine, and renders a fixed
 * set of synthesized effect samples once, at class load, into static arrays shared by every
 * instance. Playback helpers wrap a sample array in a stream, set its target rate and volume, and
 * pass it to restartSound via play; the positional helper scales volume by distance from the
 * origin. Muting goes to the output and also stops or restarts the engine's music. After release
 * disposes the output, only release may be called again, since the other methods use it unchecked.
 */
import app.sound.SoundOutput;
import app.sound.SoundSource;
import app.sound.streams.ResamplingStream;
import app.sound.streams.ScaledNoiseStream;
import app.sound.streams.ScaledStream;

// Manages effect-sounds.
class SoundPlayer
{

	final void stopClip(SoundSource soundSource)
	{
		audioEngine.stopSound(soundSource);
	}

	void release()
	{
		// The null check and reset make a second release, including the one from finalize, do
		// nothing.
		if (audioEngine != null)
		{
			audioEngine.dispose();
			audioEngine = null;
		}
	}

	static byte[] toneSamples;
	static byte[][] pulseSamples;
	static byte[] clickSample;
	static byte[] noiseSample;
	static
	{
		pulseSamples = new byte[2][];
		int[] tonePatch = 
		{
			2, 6,
				1024, 65535, 0, 65536,
				256, 65536,
				8, 256, 7864,
				1, 0, 7864, 23592,
				500, 13762
		};
		int[][] pulsePatches = new int[][]
		{
			new int[]
			{
				4, 8, 8,
				65535, 0, 65536,
				900, 9502,
				800, 0,
				8, 512,
				0, 1, 0, 26214, 64225,
				500, 31457,
				8, 64,
				0, 1, 1, 26214, 27525,
				300, 65208,
				10, 1024,
				0, 2, 1, 65535,
				2, 65535, 7536,
				400, 65536
			}, new int[]
			{
				4, 6, 512,
				65535, 0, 65536,
				1200, 0,
				8, 258,
				0, 1, 0, 26214, 64225,
				500, 31457,
				8, 512,
				0, 1, 1, 26214, 27525,
				300, 65208,
				10, 47,
				0, 2, 1, 65535,
				2, 65535, 7536,
				600, 51445
			}
		};
		int[] clickPatch = new int[]
		{
			1, 8,
			4000,
			65535,
			0,
			65536 - 656,
			1700, 30146,
			400,
			0
		};
		int[] noisePatch = new int[]
		{
			1, 6,
			6000,
			65535,
			0,
			65536 - 656,
			5000,
			0
		};
		// Rendering happens once per class load, so every SoundPlayer shares these arrays.
		toneSamples = SoundSynth.renderAll(tonePatch);
		pulseSamples[0] = SoundSynth.renderAll(pulsePatches[0]);
		pulseSamples[1] = SoundSynth.renderAll(pulsePatches[1]);
		clickSample = SoundSynth.renderAll(clickPatch);
		noiseSample = SoundSynth.renderAll(noisePatch);

		// Boost tone volume.
		for (int i = 0; i < toneSamples.length; ++i)
		{
			// Triples each sample and clamps it to ±127, so 40 becomes 120, 50 becomes 127 and -60
			// becomes -127.
			int amplitude = (int) (toneSamples[i] * 3.0);

			if (amplitude > 127)
			{
				amplitude = 127;
			}
			else if (amplitude < -127)
			{
				amplitude = -127;
			}

			toneSamples[i] = (byte) amplitude;
		}
	}
	private SoundOutput audioEngine;

	GameEngine engine;
	boolean muted = false;

	final static ScaledStream createLoopingSound(byte[] samples)
	{
		ScaledStream sound = new ScaledStream(samples);
		sound.setTargetRate(8000.0);
		sound.looping = true;
		return sound;
	}

	final static ScaledNoiseStream createNoise()
	{
		return new ScaledNoiseStream();
	}

	SoundPlayer(GameEngine engine)
	{
		this.engine = engine;
		audioEngine = SoundOutput.getInstance(engine);
	}

	final void startClip(SoundSource soundSource)
	{
		audioEngine.playSound(soundSource);
	}

	final void play(SoundSource soundSource)
	{
		// Goes through restartSound, unlike startClip, which uses playSound; every play helper
		// below ends here.
		audioEngine.restartSound(soundSource);
	}

	final void playCompressed(byte[] samples)
	{
		ResamplingStream sound = new ResamplingStream(samples);
		sound.setTargetRate(8000.0);
		play(sound);
	}
	final void playAt(byte[] samples, double x, double y)
	{
		playDistanced(samples, x, y, 65535, 8000);
	}
	final void playAtVolume(byte[] samples, double x, double y, int volume)
	{
		playDistanced(samples, x, y, volume, 8000);
	}
	final void playPitched(byte[] samples, int sampleRate)
	{
		ScaledStream sound = new ScaledStream(samples);
		// Volume is fixed at 32767, half of the 65535 that playAt passes.
		sound.volume = 32767;
		sound.setTargetRate(sampleRate);
		play(sound);
	}
	final void playDistanced(byte[] samples, double x, double y, int volume, int sampleRate)
	{
		// Sounds within 100 units of the origin play at full volume, fade linearly to silence at
		// 300, and are skipped beyond that. Example: x=150, y=200 gives 250-100=150, so a volume
		// of 65535 becomes 65535*50/200 = 16383.
		double distance = Math.sqrt(x * x + y * y) - 100;

		if (distance < 0.0)
		{
			distance = 0.0;
		}

		if (distance > 200.0)
		{
			return;
		}

		ScaledStream sound = new ScaledStream(samples);
		sound.volume = (int) (volume * (200.0 - distance) / 200.0);
		sound.setTargetRate(sampleRate);
		play(sound);
	}

	private final static SoundSynth createWaveform(int[] control)
	{
		return new SoundSynth(control);
	}

	boolean isPlaying(SoundSource soundSource)
	{
		return audioEngine.isPlaying(soundSource);
	}

	protected void finalize()
			throws Throwable
	{
		release();
	}

	// Switches the effect output on or off.
	public void setEnabled(boolean on)
	{
		// Touches only the output, leaving the muted field and the music as they are, unlike
		// setMuted.
		audioEngine.setMuted(!on);
	}

	public void setMuted(boolean flag)
	{
		// Returning on an unchanged flag means the music is stopped or restarted only when the
		// state actually flips.
		if (muted == flag)
		{
			return;
		}

		muted = flag;
		audioEngine.setMuted(flag);

		if (muted)
		{
			engine.playNoMusic();
			return;
		}
		else
		{
			engine.replayMusic();
		}
	}
}
