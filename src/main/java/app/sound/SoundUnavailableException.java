/*
 * Checked exception without fields, thrown when the native audio player thread isn't running.
 */
package app.sound;

public class SoundUnavailableException extends Exception
{
}
