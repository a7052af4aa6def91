/*
 * Encodes a signed sample as an 8-bit mu-law byte: the magnitude plus bias 0x84 picks an exponent
 * from the range it exceeds, four bits taken at shift exponent+3 form the mantissa, and the sign
 * mask is XORed in.
 */
package app.sound.platform;

public class MuLaw
{
	private final static int bias = 0x84;
public final static int encodeMuLaw (int sample)
    {
	int sign;
	int exponent;
	int mantissa;
	int ulaw;

	if (sample < 0)
	  {
	    sign = 0x7f;
	    sample = bias - sample;
	  }
	else
	  {
	    sign = 0xff;
	    sample += bias;
	  }

	if (sample > 0x1000)
	  {
	    if (sample > 0x4000)
		if (sample > 0x8000) exponent = 0x8; else exponent = 0x7;
	    else if (sample > 0x2000) exponent = 0x6; else exponent = 0x5;
	  }
	else if (sample > 0x0400)
	  {
	    if (sample > 0x0800) exponent = 0x4; else exponent = 0x3;
	  }
	else if (sample > 0x0200) 
		exponent = 2;
	else if (sample > 0x0100) 
		exponent = 1;
	else
		exponent = 0;
	
	// Biased magnitudes above 0x8000 clip to the top code.
	if (exponent >= 0x8)
		ulaw = 0x7f ^ sign;
	else
	{
		mantissa = (sample >> (exponent + 3)) & 0xf;
		ulaw = ( (exponent << 4) | mantissa);
		ulaw = ulaw ^ sign;
	}
	return ulaw;
    }
}
