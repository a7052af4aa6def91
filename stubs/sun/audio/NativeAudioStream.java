/*
 * Stand-in for the old JDK's sun.audio player, which no longer exists in the JDK.
 * NativeAudioStream is only used as a field type by the project and does nothing.
 */
package sun.audio;

public class NativeAudioStream
{
}
