/*
 * Holds one glyph cut from the strip: endColumn + 1 is its advance and the row width of alpha, and
 * pixels is the buffer behind image. drawTinted copies the target region into pixels, blends the
 * tint in by alpha and draws image there.
 */
package lorvalio.graphics.textwriter;

class Glyph {

	int startColumn = -1;
	int endColumn = -1;
	byte[] alpha = null;
	int[] pixels;
	java.awt.Image image;

	void drawTinted(java.awt.Graphics g, java.awt.Image dstImg, int x, int y, int height, java.awt.Component component, int tintRGB) {
		int tr = tintRGB >> 16 & 255;
		int tg = tintRGB >> 8 & 255;
		int tb = tintRGB & 255;
		int offset = 0;
		java.awt.image.PixelGrabber pg = new java.awt.image.PixelGrabber(dstImg, x, y, endColumn + 1, height, pixels, 0, endColumn + 1);
		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
			System.err.println("interrupted waiting for pixels!");
			return;
		}

		// Zero alpha leaves the pixel as is; alpha 128 mixes tint 255 over 0 to 127.
		for (; offset < (endColumn + 1) * height; offset++) {
			int alphaa = alpha[offset] & 255;
			if (alphaa != 0) {
				int rgb = pixels[offset];
				int br = rgb >> 16 & 255;
				int bg = rgb >> 8 & 255;
				int bb = rgb & 255;
				pixels[offset] = (((tr - br) * alphaa >> 8) + br & 255) << 16 | (((tg - bg) * alphaa >> 8) + bg & 255) << 8 | 
					((tb - bb) * alphaa >> 8) + bb & 255 | 0xFF000000;
			}
		}
		// pixels backs the glyph's memory image, so flushing picks up the blended result
		image.flush();
		g.drawImage(image, x, y, component);
	}

	public Glyph() {
		alpha = null;
	}
}
