package app.sound.streams;

import app.sound.SoundException;
import app.sound.SoundSource;

public class ResamplingStream extends SoundSource
{
   /** repeat when the end of the data stream is reached? */
    public boolean looping=false;
   /** array containing sample data */
    private byte []data;
   /** resets the read cursor to cause this stream to be played again */
   public void rewind(){ position=0.0; }
   /** current position in the data stream */
    private double position=0.0;
   /** step rate of the notional position counter */
    private double step=0;
   /** sample rate of the source */
    private double sourceRate;
   /** sample rate of the destination sample writer */
    private double targetRate;

   public ResamplingStream(byte[] data){
   	this.data = data;
   }

   /**
    * step is target samples per source sample; for example, target 44100 and source 22050 give
    * step 2.0.
    */
   public void setSampleRate(double sampleRate){ sourceRate = sampleRate; step=targetRate/sourceRate; }

   public int readSample() throws SoundException{
        int p0, p1;
        if (position >= data.length) {
            // The modulo keeps the fractional part; with 100 bytes, position 105.5 wraps to 5.5.
            if (looping) position %= data.length;
            else throw new SoundException();
        } else if (position < 0.0)
            position = data.length-1;

        p0 = data[(int)position];
        // The fractional part of position blends in the following byte; the last byte is returned
        // unblended.
        if ((int)position+1 < data.length) {
            p1 = data[(int)position+1];
            p0 = (int)((p1-p0)*(position-(int)position) + p0);
        }
        position += step;
        // The 8-bit result is shifted into the 16-bit range.
        return p0<<8;
    }

   /**
    * A source rate of 0 gives step 0, so position never advances.
    */
   public void setTargetRate(double sampleRate){ targetRate = sampleRate; step = ((sourceRate==0)?(0):(targetRate/sourceRate)); }
}
