/*
 * Cuts a horizontal strip image into glyphs, then measures, wraps and draws strings with them. The
 * constructor grabs the strip's pixels, treats the top-left pixel as background and splits the
 * strip wherever two background columns meet, using nextGlyphStart to skip gaps. A character's
 * glyph is the one at its position in charset, and measuring and drawing share one advance: 2 for
 * a space, endColumn + 1 for a known character, 0 otherwise. drawString copies a stringWidth-sized
 * region out of the target, blends glyph pixels into it and draws it back.
 */
package lorvalio.graphics.textwriter;

public class BitmapTextWriter {

	/**
	 * A character's index here is its glyph slot, so this order must match the left-to-right order
	 * of glyphs in the strip.
	 */
	final String charset = " ABCDEFGHIJKLMNOPQRSTUVWXYZÆØÅabcdefghijklmnopqrstuvwxyzæøå0123456789,.;:*@?!\"#¤%&/()=`\\-´äÄöÖüÜß$£½§'+~|[]<>{}^_";
	final int glyphCount = 200;
	java.awt.Image stripImage;
	Glyph glyphs[];
	int bgRed;
	int bgGreen;
	int bgBlue;
	int imageWidth;
	int imageHeight;
	int pixels[];
	int textColor;

	/**
	 * Returns the first column at or after x holding any non-background pixel, or -1 if every
	 * remaining column is background; it reads the pixels field, so it needs loadGlyphs to have
	 * filled it.
	 */
	public int nextGlyphStart(int x) {
		do {
			if (x >= imageWidth)
				break;
			boolean bgPixel = true;
			int y = 0;
			do {
				if (y >= imageHeight)
					break;
				int r = pixels[x + y * imageWidth] & 0xff0000;
				int g = pixels[x + y * imageWidth] & 0xff00;
				int b = pixels[x + y * imageWidth] & 0xff;
				if (r != bgRed || g != bgGreen || b != bgBlue) {
					bgPixel = false;
					break;
				}
				y++;
			} while (true);
			if (!bgPixel)
				break;
			x++;
		} while (true);
		if (x < imageWidth)
			return x;
		return -1;
	}

	/**
	 * Returns where to break s to fit lineWidth: the last space before the overflowing character,
	 * or the index just before that character when no space came first; if the text fits, the
	 * index of the first line feed or s.length(). Reaching the width exactly counts as overflow.
	 * With 4-pixel glyphs and lineWidth 10, "ab cd" sums a=4, b=8, space=10, c=14 and returns the
	 * space at index 2.
	 */
	public int wrapPosition(String s, int lineWidth) {
		int lastSpace = -1;
		int currentWidth = 0;
		int charIdx;
		for (charIdx = 0; charIdx < s.length(); charIdx++) {
			int ch = s.charAt(charIdx) & 255;
			if (ch == 10)
				break;
			if (ch == 32) {
				lastSpace = charIdx;
				currentWidth += 2;
				continue;
			}
			// Only the low byte of each char is looked up, and code 181 is measured with the glyph
			// of code 230.
			if (ch == 181)
				ch = 230;
			int charPos = charset.indexOf(ch);
			if (charPos != -1) {
				currentWidth += glyphs[charPos].endColumn + 1;
				if (currentWidth >= lineWidth) {
					if (charIdx > 0)
						charIdx--;
					if (lastSpace == -1)
						lastSpace = charIdx;
					return lastSpace;
				}
			}
		}

		return charIdx;
	}

	/**
	 * Same walk as wrapPosition but lastSpace is never set, so on overflow it returns the index
	 * just before the character that reaches lineLen; 4-pixel glyphs and lineLen 10 give 1 for
	 * "abc".
	 */
	public int charIndexAt(String s, int lineLen) {
		int lastSpace = -1;
		int currentLen = 0;
		int charIdx;
		for (charIdx = 0; charIdx < s.length(); charIdx++) {
			int ch = s.charAt(charIdx) & 255;
			if (ch == 10)
				break;
			if (ch == 32) {
				currentLen += 2;
				continue;
			}
			if (ch == 181)
				ch = 230;
			int charPos = charset.indexOf(ch);
			if (charPos != -1) {
				currentLen += glyphs[charPos].endColumn + 1;
				if (currentLen >= lineLen) {
					if (charIdx > 0)
						charIdx--;
					if (lastSpace == -1)
						lastSpace = charIdx;
					return lastSpace;
				}
			}
		}

		return charIdx;
	}

	private boolean isSupportedChar(int ch) {
		ch &= 255;
		if (ch == 181)
			ch = 230;
		if (charset.indexOf(ch) == -1)
			return false;
		else
			return true;
	}

	public void drawCentered(java.awt.Image buffer, int x, int y, String text, java.awt.Component c) {
		// Shifts x left by half the string width, so the text is centred on the given x.
		x += -stringWidth(text) / 2;
		drawString(buffer, x, y, text, c);
	}

	public int stringWidth(String s) {
		int strWidth = 0;
		for (int i = 0; i < s.length(); i++) {
			int ch = s.charAt(i) & 255;
			if (ch == 32) {
				strWidth += 2;
				continue;
			}
			if (ch == 181)
				ch = 230;
			int charPos = charset.indexOf(ch);
			if (charPos != -1)
				strWidth += glyphs[charPos].endColumn + 1;
		}

		return strWidth;
	}

	public void drawString(java.awt.Image buffer, int x, int y, String s, java.awt.Component c) {
		int posx = x;
		int posy = y;
		int ch = 0;
		int charPos = 0;
		int strWidth = stringWidth(s);
		// Local buffer, shadowing the field: imageHeight rows of strWidth + 1 pixels, the region
		// at (x, y) the text will cover.
		int pixels[] = new int[(strWidth + 1) * imageHeight];
		java.awt.image.PixelGrabber pg = new java.awt.image.PixelGrabber(buffer, posx, posy, strWidth + 1, imageHeight, pixels, 0, 
			strWidth + 1);
		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
			System.err.println("interrupted waiting for pixels!");
			return;
		}
		int tr = textColor >> 16 & 255;
		int tg = textColor >> 8 & 255;
		int tb = textColor & 255;
		for (int charIdx = 0; charIdx < s.length(); charIdx++) {
			ch = s.charAt(charIdx) & 255;
			if (ch == 32) {
				posx += 2;
				continue;
			}
			if (ch == 181)
				ch = 230;
			charPos = charset.indexOf(ch);
			if (charPos == -1)
				continue;
			int boffset = 0;
			int offset = posx - x;
			int bgoffset = offset;
			do {
				// Stops after imageHeight rows, since each row adds strWidth + 1 to offset; glyph
				// alpha is read row by row in step, matching its endColumn + 1 width.
				if (bgoffset >= posx - x + imageHeight * (strWidth + 1))
					break;
				for (; bgoffset < offset + glyphs[charPos].endColumn + 1; bgoffset++) {
					int a = glyphs[charPos].alpha[boffset++] & 255;
					// only glyph pixels with a zero value are painted, in the full text colour
					if (a == 0) {
						int mergep = 255 - a;
						int bgRGB = pixels[bgoffset];
						int br = bgRGB >> 16 & 255;
						int bg = bgRGB >> 8 & 255;
						int bb = bgRGB & 255;
						// Each channel becomes ((text - bg) * 255 >> 8) + bg, at or one below the
						// text value: text 64 over bg 0 gives 63, over bg 255 gives 64.
						pixels[bgoffset] = (((tr - br) * mergep >> 8) + br & 255) << 16 | (((tg - bg) * mergep >> 8) + bg & 255) << 8 | 
							((tb - bb) * mergep >> 8) + bb & 255 | 0xFF000000;
					}
				}

				offset += strWidth + 1;
				bgoffset = offset;
			} while (true);
			posx += glyphs[charPos].endColumn + 1;
		}

		java.awt.Graphics g = buffer.getGraphics();
		java.awt.Image im = c.createImage(new java.awt.image.MemoryImageSource(strWidth + 1, imageHeight, pixels, 0, strWidth + 1));
		g.drawImage(im, x, y, c);
		g.dispose();
	}

	public BitmapTextWriter(java.awt.Component c, java.awt.Image image) {
		
		glyphs = new Glyph[glyphCount];
		textColor = 0x404040;


		for (int i = 0; i < glyphCount; i++) {
			glyphs[i] = new Glyph();
		}

		stripImage = image;
		loadGlyphs(c);
		// Only the glyph data is kept; the strip and its pixel copy are dropped after loading.
		pixels = null;
		stripImage = null;
	}

	private void loadGlyphs(java.awt.Component c) {
		int idx = 0;
		// getWidth returns -1 until the image's size is known, so this spins until then.
		while (stripImage.getWidth(c) == -1) {
			Thread.yield();
		}
		pixels = new int[stripImage.getWidth(c) * stripImage.getHeight(c)];
		java.awt.image.PixelGrabber pg = new java.awt.image.PixelGrabber(stripImage, 0, 0, stripImage.getWidth(c), stripImage.getHeight(c), 
			pixels, 0, stripImage.getWidth(c));
		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
			System.err.println("unable to create the pixels for the bg image");
			return;
		}
		int x = 0;
		int y = 0;
		int glyphPos = 0;
		// Background and dimensions must be set here, before nextGlyphStart and the column scans
		// read them.
		bgRed = pixels[x] & 0xff0000;
		bgGreen = pixels[x] & 0xff00;
		bgBlue = pixels[x] & 0xff;
		imageWidth = stripImage.getWidth(c);
		imageHeight = stripImage.getHeight(c);
		int glyphStart = x;
		nextGlyphStart(x);
		// a glyph ends where two consecutive columns contain only the background colour
		do {
			if (x >= imageWidth)
				break;
			boolean bgPixel = true;
			y = 0;
			do {
				if (y >= imageHeight)
					break;
				int r = pixels[x + y * imageWidth] & 0xff0000;
				int g = pixels[x + y * imageWidth] & 0xff00;
				int b = pixels[x + y * imageWidth] & 0xff;
				if (r != bgRed || g != bgGreen || b != bgBlue) {
					bgPixel = false;
					break;
				}
				y++;
			} while (true);
			if (bgPixel) {
				x++;
				bgPixel = true;
				y = 0;
				do {
					if (y >= imageHeight || x >= imageWidth)
						break;
					int r = pixels[x + y * imageWidth] & 0xff0000;
					int g = pixels[x + y * imageWidth] & 0xff00;
					int b = pixels[x + y * imageWidth] & 0xff;
					if (r != bgRed || g != bgGreen || b != bgBlue) {
						bgPixel = false;
						break;
					}
					y++;
				} while (true);
				if (bgPixel) {
					x--;
					// x is back on the first background column, so this counts ink columns into
					// endColumn while the copy keeps one trailing background column. Ink in
					// columns 5 to 7 with background at 8 and 9 gives endColumn 3 and a 4-column
					// copy.
					int glyphWidth = x - glyphStart;
					glyphs[glyphPos].startColumn = glyphStart;
					glyphs[glyphPos].endColumn = glyphWidth;
					glyphWidth++;
					byte copy[] = new byte[glyphWidth * imageHeight];
					for (int gy = 0; gy < imageHeight; gy++) {
						for (int gx = 0; gx < glyphWidth; gx++)
							copy[gy * glyphWidth + gx] = (byte)(pixels[glyphStart + gy * imageWidth + gx] & 255);

					}

					glyphs[glyphPos].pixels = new int[glyphWidth * imageHeight];
					glyphs[glyphPos].image = c.createImage(new java.awt.image.MemoryImageSource(glyphWidth, imageHeight, glyphs[glyphPos].pixels, 0, glyphWidth));
					glyphs[glyphPos++].alpha = copy;
					x = nextGlyphStart(x);
					if (x == -1)
						break;
					glyphStart = x;
				}
			}
			x++;
		} while (true);
	}

	/**
	 * Afterwards every glyph slot is null, so the writer can no longer measure or draw.
	 */
	public void dispose() {
		for (int i = 0; i < glyphCount; i++) {
			glyphs[i].alpha = null;
			glyphs[i] = null;
		}

		glyphs = null;
	}
}
