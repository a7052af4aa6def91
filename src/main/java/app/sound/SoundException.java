/*
 * Checked exception without fields; a stream that catches it from readSample ends playback.
 */
package app.sound;

public class SoundException extends Exception
{
}
