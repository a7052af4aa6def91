/*
 * Plays signed 8-bit samples, shifting each left by 8 so that -128 becomes -32768; past the end it
 * restarts if looping and otherwise throws SoundException.
 */
package app.sound.streams;

import app.sound.SoundException;
import app.sound.SoundSource;

public class Pcm8Stream extends SoundSource
{
   public boolean looping=false;
   private byte []data;
   public void rewind(){ position=0; }
   private int position=0;

   public Pcm8Stream(byte[] data){
   	this.data = data;
   }

   public int readSample() throws SoundException{
        if (position >= data.length) {
            if (looping) position=0;
            else throw new SoundException();
        }
        return data[position++]<<8;
    }
}
