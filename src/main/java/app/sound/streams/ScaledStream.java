package app.sound.streams;

import app.sound.SoundException;
import app.sound.SoundSource;

public class ScaledStream extends SoundSource
{
   /** volume of this sound stream */
   public int volume=0;
   /** should replay/repeat? */
   public boolean looping=false;
   /** array containing audio sample data */
   private byte []data;
   /** resets the read cursor for this stream to enable it to play again */
   public void rewind(){ position=0.0; }
   /** current index position of notional counter of read position in the stream */
   private double position=0.0;
   /** step rate of notional counter of read position in the stream, and its source and destination sample rates */
   private double step=0.0, sourceRate, targetRate;

   public ScaledStream(byte[] data){
   	this.data = data;
   }

   /**
    * Each source byte advances position by targetRate/sourceRate; target 44100 and source 22050
    * give step 2.0.
    */
   public void setSampleRate(double sampleRate){ sourceRate = sampleRate; step = targetRate/sourceRate; }

   public int readSample() throws SoundException{
        int p0, p1;
        if (position >= data.length) {
            // The modulo keeps the fractional part; with 100 bytes, position 105.5 wraps to 5.5.
            if (looping) position %= data.length;
            else throw new SoundException();
        } else if (position < 0.0)
            position = data.length-1;

        p0 = data[(int)position];
        // The following byte is blended in only when one exists; the last byte is used as is.
        if ((int)position+1 < data.length) {
            p1 = data[(int)position+1];
            p0 = (int)((p1-p0)*(position-(int)position) + p0);
        }
        position += step;
        // Volume is out of 256: 256 keeps the 8-bit value, 128 halves it (100 becomes 50), and the
        // default 0 gives silence.
        return p0*volume>>8;
    }

   /**
    * A source rate of 0 gives step 0, so position never advances.
    */
   public void setTargetRate(double sampleRate){ targetRate = sampleRate; step = ((sourceRate==0)?(0):(targetRate/sourceRate)); }
}
