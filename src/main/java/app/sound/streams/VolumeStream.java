package app.sound.streams;

import app.sound.SoundException;
import app.sound.SoundSource;

class VolumeStream extends SoundSource
{
    /** should replay/repeat? */
   public boolean looping=false;
   /** array containing audio sample data */
   private byte []data;
   /** resets the read cursor for this stream to enable it to play again */
   public void rewind(){ position=0; }
   /** volume of this sound stream */
   public int volume=0;
   /** current index position of notional counter of read position in the stream */
   private int position=0;

   VolumeStream(byte[] data){
   	this.data = data;
   }

   public int readSample() throws SoundException{
        if (position >= data.length) {
            if (looping) position=0;
            else throw new SoundException();
        }
        // Volume is out of 256 on the raw 8-bit byte: 256 keeps it, and the default 0 returns
        // silence.
        return data[position++]*volume>>8;
    }
}
