import java.io.InputStream;

import sun.audio.NativeAudioStream;

/**
 * Input stream that carries a native audio stream.
 */
abstract class NativeAudioInput extends InputStream {
	/**
	 * This class never assigns the stream; whoever creates the subclass must.
	 */
	public NativeAudioStream audioStream;
}
