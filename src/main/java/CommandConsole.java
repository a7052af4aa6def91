/*
 * Line-editing console that keeps a text string with a cursor and a scroll offset, draws it into a
 * pixel buffer from a bitmap font, and on Enter turns the text into a setting change on the host
 * game. Keys arrive through handleKey, which edits the text, moves the cursor, cycles Tab
 * completions over commandNames and calls updateScroll or clampScrollBack to keep the cursor in
 * view. Every change resets renderedVersion to zero, so the render methods redraw once for each of
 * the engine's buffers and then skip work until the next change. Glyph positions come from
 * setFontTables, which must run through loadFont or setFont before any width or drawing call.
 * Commands run only after a fixed phrase has been entered with Enter.
 */
import java.awt.Event;
import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;

import lorvalio.graphics.PixelBuffer;
import app.graphics.Sprite;

/**
 * Single-line text field drawn into a pixel buffer with a proportional bitmap font. Enter runs a
 * matching command, but only once unlocked.
 */
class CommandConsole {
	/**
	 * Each constant is the index of its name in commandNames, and applyCommand switches on it, so
	 * both lists must keep the same order.
	 */
	static final int commandDebug = 0;
	static final int commandDirectX = 1;
	static final int commandDisplayDot = 2;
	static final int commandDumpMapAnimNames = 3;
	static final int commandExit = 4;
	static final int commandGearing = 5;
	static final int commandLayer = 6;
	static final int commandLevel = 7;
	static final int commandNitroTime = 8;
	static final int commandRefraction = 9;
	static final int commandSleepTime = 10;
	static final int commandSlowmo = 11;
	static final int commandSmoke = 12;

	/**
	 * Limit on the number of characters typing may reach; zero means no limit.
	 */
	public int maxLength = 0;

	/**
	 * Enter matches these as case-insensitive prefixes of the text, in this order, and passes the
	 * rest of the text as the argument; names ending in = expect a value after it, e.g. Level=3
	 * gives argument 3.
	 */
	String commandNames[] = { "Debug=", "DirectX=", "DisplayDot=", "DumpMapAnimNames", "Exit", "Gearing=", "Layer=", "Level=", "NitroTime=", "Refraction=", "SleepTime=", "Slowmo=", "Smoke=" };
	
	RaceGame host;
	PixelBuffer buffer;
	/**
	 * Index of the first character of text that is drawn; the render methods start from
	 * text.substring(scrollOffset).
	 */
	private int scrollOffset = 0;
	private int cursorPos = 0;
	private int selectionAnchor = -1;
	boolean cursorVisible = false;
	/**
	 * glyphStart and glyphWidth are indexed by glyph number, the column span of the nth glyph in
	 * the font image; glyphIndex maps a character's low byte to that number, and unmapped bytes
	 * stay 0, which selects the first glyph.
	 */
	int[] glyphStart = new int[256];
	int[] glyphWidth = new int[256];
	int[] glyphIndex = new int[256];
	/**
	 * Character n here must be glyph n in the font image, counted left to right, because
	 * setFontTables pairs them by position; typed keys outside this string, other than space, are
	 * ignored.
	 */
	String alphabet = new StringBuffer().append("ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c6\u00d8\u00c5abcdefghijklmnopqrstuvwxyz\u00e6\u00f8\u00e50123456789,.;:*@?!").append('"').append("#\u00a4%&/()=`\\-\u00b4").toString();
	Sprite font;
	private String text = "";

	/**
	 * Count of buffers that already hold the current text; rendering happens only while it is
	 * below the engine's buffer count, so setting it to zero makes every buffer be redrawn once.
	 */
	int renderedVersion = 0;

	int letterSpacing = 2;

	boolean transparentBackground = false;
	boolean useFixedColor = false;
	int fixedColor;
	int alpha = 255;

	/**
	 * True when the next Tab should begin a new completion from the current text rather than step
	 * to the next match; most other keys set it back to true.
	 */
	boolean restartCompletion = true;

	/**
	 * Length of the typed prefix used for completion; cycleIndex says which of its matches in
	 * commandNames is shown.
	 */
	int savedLength;
	int cycleIndex;

	public String getText() {
		return text;
	}
	
	/**
	 * Draws str starting on pixel row y + 1 at column x; unless transparentBackground is set, each
	 * character first clears a gap (two columns, three for space), then advances by letterSpacing
	 * plus its glyph width. Negative indexes are skipped, so text may start above or left of the
	 * target.
	 */
	void drawGlyphs(PixelBuffer target, String str, int x, int y) {
		int i = y * target.width;
		int x2 = x;
		
		for (int i3 = 0; i3 < str.length(); i3++) {
			int b = str.charAt(i3) & 255;
			if (b == 32) {
				if (!this.transparentBackground) {
					for (int i4 = i + x2 + target.width; i4 < i + x2 + (this.font.height * target.width) + target.width; i4 += target.width) {
						if (i4 >= 0) {
							if (this.useFixedColor) {
								target.drawPixels[i4] = 0;
							}
							target.drawPixels[i4 + 1] = 0;
							target.drawPixels[i4 + 2] = 0;
						}
					}
				}
				// A space advances three pixels, matching textWidth and charWidth.
				x2 += 3;
			} else {
				if (!this.transparentBackground) {
					for (int i4 = i + x2 + target.width; i4 < i + x2 + (this.font.height * target.width) + target.width; i4 += target.width) {
						if (i4 >= 0) {
							target.drawPixels[i4] = 0;
							target.drawPixels[i4 + 1] = 0;
						}
					}
				}
				int x3 = x2 + this.letterSpacing;
				int glyph = this.glyphIndex[b];
				int i5 = this.glyphStart[glyph];
				// Channels of fixedColor, used as the blend target when alpha is below 255.
				int i6 = (this.fixedColor >> 16) & 255;
				int i7 = (this.fixedColor >> 8) & 255;
				int i8 = this.fixedColor & 255;
				for (int i9 = 0; i9 < this.font.height; i9++) {
					for (int i10 = 0; i10 < this.glyphWidth[glyph]; i10++) {
						int i11 = this.font.pixels[i10 + i5 + (i9 * this.font.width)];
						// In transparent mode, font pixels with a zero alpha byte are left out so
						// the target shows through.
						if (!this.transparentBackground || ((i11 >> 24) & 255) != 0) {
							int i12 = i + ((i9 + 1) * target.width);
							if (i12 >= 0 && x3 + i10 >= 0) {
								if (this.alpha != 255) {
									int i13 = target.drawPixels[(i12 + x3) + i10];
									int i14 = (i13 >> 16) & 255;
									int i15 = (i13 >> 8) & 255;
									i13 &= 255;
									// Moves each channel alpha/256 of the way toward fixedColor;
									// e.g. alpha 128, target red 0 and fixed red 200 give 0 +
									// (200*128 >> 8) = 100.
									i14 += ((i6 - i14) * this.alpha) >> 8;
									i15 += ((i7 - i15) * this.alpha) >> 8;
									i13 += ((i8 - i13) * this.alpha) >> 8;
									target.drawPixels[(i12 + x3) + i10] = (i14 << 16) | (i15 << 8) | i13;
								} else if (this.useFixedColor) {
									target.drawPixels[(i12 + x3) + i10] = this.fixedColor;
								} else {
									target.drawPixels[(i12 + x3) + i10] = i11;
								}
							}
						}
					}
				}
				x2 = x3 + this.glyphWidth[glyph];
			}
		}
	}
	
	/**
	 * Draws the visible part of the text from x = 4 on rows 1 to font.height of buffer, with the
	 * cursor as a white two-pixel bar in the gap before the character at cursorPos, then blanks
	 * the rest of those rows.
	 */
	void renderVisible() {
		if(renderedVersion != host.engine.getNumberOfBuffers()) {
			renderedVersion++;
			String shown = text.substring(scrollOffset);
			int x = 4;

			for (int i = 0; i < shown.length(); i++) {
				int b = shown.charAt(i) & 255;
				if (b == 32) {
					// Drawing stops once the next character would reach within 8 pixels of the
					// right edge, so later text stays hidden until updateScroll moves
					// scrollOffset.
					if (x + 3 >= buffer.width - 8) {
						break;
					}
					boolean vis = (i == cursorPos - scrollOffset) & cursorVisible;
					for (int i2 = x + buffer.width; i2 < x + (font.height * buffer.width) + buffer.width; i2 += buffer.width) {
						buffer.drawPixels[i2] = vis ? 16777215 : 0;
						buffer.drawPixels[i2 + 1] = vis ? 16777215 : 0;
						buffer.drawPixels[i2 + 2] = 0;
					}
					x += 3;
				} else {
					int glyph = glyphIndex[b];

					if (x + glyphWidth[glyph] >= buffer.width - 8) {
						break;
					}

					int i4 = glyphStart[glyph];
					boolean vis = (i == cursorPos - scrollOffset) & cursorVisible;
					for (int i2 = x + buffer.width; i2 < x + (font.height * buffer.width) + buffer.width; i2 += buffer.width) {
						buffer.drawPixels[i2] = vis ? 16777215 : 0;
						buffer.drawPixels[i2 + 1] = vis ? 16777215 : 0;
					}
					x += 2;
					for (int i2 = 0; i2 < font.height; i2++) {
						for (int i5 = 0; i5 < glyphWidth[glyph]; i5++) {
							int i6 = font.pixels[i5 + i4 + (i2 * font.width)];
							buffer.drawPixels[x + (i2 + 1) * buffer.width + i5] = i6;
						}
					}
					x += glyphWidth[glyph];
				}
			}

			{
				// Cursor bar after the last drawn character, shown when the cursor sits at the end
				// of the text.
				boolean vis = (shown.length() == cursorPos - scrollOffset) & cursorVisible;
				for (int i2 = x + buffer.width; i2 < x + (font.height + 1) * buffer.width; i2 += buffer.width) {
					buffer.drawPixels[i2] = vis ? 16777215 : 0;
					buffer.drawPixels[i2 + 1] = vis ? 16777215 : 0;
				}

				x += 2;

				// Clears from after the end gap to the row end so leftovers of a longer earlier
				// text disappear.
				for (int i2 = buffer.width; i2 < (font.height + 1) * buffer.width; i2 += buffer.width) {
					for (int i3 = x + i2; i3 < buffer.width + i2; i3++) {
						buffer.drawPixels[i3] = 0;
					}
				}
			}
		}
	}

	/**
	 * Applies one key code to the text and cursor; every path returns true, whether the key was
	 * used or not.
	 */
	public boolean handleKey(int key) {
		switch (key) {
			case Event.BACK_SPACE: {
				restartCompletion = true;
				if (cursorPos > 0) {
					cursorPos--;
					clampScrollBack();
					// Backspace also removes the character now under the cursor
					if (cursorPos < text.length()) {
						String left = text.substring(0, cursorPos);
						String right = text.substring(1 + cursorPos);
						text = new StringBuffer().append(left).append(right).toString();
						renderedVersion = 0;
					}
				} else {
					return true;
				}
				break;
			}
			case Event.TAB: {
				if(!readOnly && !locked) {
					// The first Tab remembers the typed length; each further Tab steps to the next
					// name sharing that prefix, e.g. with D typed, Tabs give Debug=, DirectX=,
					// DisplayDot=, DumpMapAnimNames, then Debug= again.
					if(restartCompletion) {
						savedLength = this.text.length();
						cycleIndex = 0;
						restartCompletion = false;
					} else {
						cycleIndex++;
					}

					do {
						boolean foundMatch = false;
						boolean foundPrefix = false;
						int cycleIndex2 = cycleIndex;
						for (int n = 0; n < commandNames.length; n++) {
							// A name shorter than the prefix cannot match and is not counted.
							if (commandNames[n].length() < savedLength)
								continue;
							if (commandNames[n].substring(0, savedLength).equalsIgnoreCase(this.text.substring(0, savedLength))) {
								foundPrefix = true;
								if (cycleIndex2 == 0) {
									this.text = new String(commandNames[n]);
									cursorPos = this.text.length();
									updateScroll();
									renderedVersion = 0;
									foundMatch = true;
									break;
								}
								cycleIndex2--;
							}
						}

						// Ends when a name was shown or nothing shares the prefix; otherwise
						// cycleIndex ran past the last match.
						if (foundMatch || !foundPrefix) {
							return true;
						}
						// Past the last completion: start over from the first one
						cycleIndex = 0;
					} while (true);
				} else
					return true;
			}
			case Event.LEFT: {
				restartCompletion = true;
				if (cursorPos > 0) {
					cursorPos--;
					clampScrollBack();
					renderedVersion = 0;
				}
				break;
			}
			case Event.RIGHT: {
				restartCompletion = true;
				if (cursorPos < text.length()) {
					cursorPos++;
					updateScroll();
					renderedVersion = 0;
				}
				break;
			}
			case Event.HOME: {
				restartCompletion = true;
				if (cursorPos > 0) {
					cursorPos = 0;
					clampScrollBack();
					renderedVersion = 0;
				}
				break;
			}
			case Event.END: {
				restartCompletion = true;
				if (cursorPos < text.length()) {
					cursorPos = text.length();
					updateScroll();
					renderedVersion = 0;
				}
				break;
			}
			case Event.DELETE: {
				restartCompletion = true;
				if (cursorPos < text.length()) {
					String left = text.substring(0, cursorPos);
					String right = text.substring(1 + cursorPos);
					text = new StringBuffer().append(left).append(right).toString();
					renderedVersion = 0;
				}
				break;
			}
			case Event.ESCAPE: {
				if (!readOnly) {
					restartCompletion = true;
					cursorVisible = false;
					text = "";
					cursorPos = 0;
					scrollOffset = 0;
					renderedVersion = 0;
				}
				break;
			}
			case Event.ENTER: {
				if (!readOnly) {
					// Typing this phrase unlocks the console commands
					if (text.equalsIgnoreCase("lille hund fra mars")) {
						locked = false;
					}
					{
						restartCompletion = true;
						boolean foundMatch = false;
						cursorVisible = false;
						// While locked, the text is still cleared but no command runs; otherwise
						// the first name that prefixes the text wins.
						if(!locked)
							for(int n = 0; n < commandNames.length; n++)
								if(text.length() >= commandNames[n].length() && commandNames[n].equalsIgnoreCase(text.substring(0, commandNames[n].length()))) {
									applyCommand(n, text.substring(commandNames[n].length()));
									foundMatch = true;
									break;
								}
						text = "";
						cursorPos = 0;
						scrollOffset = 0;
						renderedVersion = 0;
						break;
					}
				}
				break;
			}
			default: {
				// Once the text reaches maxLength characters, further typing is dropped; zero
				// skips the check.
				if (maxLength != 0 && text.length() == maxLength)
					return true;
				restartCompletion = true;
				if (alphabet.indexOf(key) == -1 && key != 32)
					return true;
				{
					String left;
					String right;
					if(cursorPos < text.length()) {
						left = text.substring(0, cursorPos);
						right = text.substring(cursorPos);
					} else {
						left = text;
						right = "";
					}
					// Inserts the key at cursorPos; updateScroll then shifts the view if the
					// cursor moved past the right edge.
					text = new StringBuffer().append(left).append((char) key).toString();
					text = new StringBuffer().append(text).append(right).toString();
					cursorPos++;
					renderedVersion = 0;
					updateScroll();
				}
			}
		}
		return true;
		
	}
	
	/**
	 * When the cursor moves left of the first shown character, that character becomes the first
	 * shown.
	 */
	private void clampScrollBack() {
		if(cursorPos < scrollOffset) {
			scrollOffset = cursorPos;
			this.renderedVersion = 0;
		}
	}

	/**
	 * Resolves url against the engine's code base, requests the image and yields until its width
	 * is known, then builds the glyph tables from it.
	 */
	void loadFont(String url) {
		Image image = null;
		try {
			image = this.host.engine.getAppletContext().getImage(new URL(this.host.engine.getCodeBase(), url));
		} catch (MalformedURLException e) {
		}
		this.host.engine.prepareImage(image, this.host.engine);
		while (image.getWidth(this.host.engine) < 0) {
			Thread.yield();
		}
		font = new Sprite(image, this.host.engine);
		setFontTables(font);
	}
	
	public CommandConsole(RaceGame host, PixelBuffer buffer) {
		this.buffer = buffer;
		this.host = host;
	}
	
	/**
	 * Splits the font image into glyphs by columns: a glyph starts at a column with any nonzero
	 * alpha and ends where that column and the next are both empty, so a single blank column
	 * inside a glyph is kept. E.g. ink at columns 0 to 2 and blanks at 3 and 4 give glyphStart 0
	 * and width 3.
	 */
	void setFontTables(Sprite sprite) {
		font = sprite;
		int currentGlyphStart = -1;
		// Counts glyphs found so far; it shadows the glyphIndex field, which the second loop fills
		// through this.
		int glyphIndex = 0;
		
		for(int column = 0; column < sprite.width; column++) {
			if(currentGlyphStart == -1) {
				if(hasInk(column)) {
					glyphStart[glyphIndex] = column;
					currentGlyphStart = glyphIndex;
				}
			} else {
				if(!hasInk(column) && !hasInk(column + 1)) {
					glyphWidth[glyphIndex] = column - glyphStart[glyphIndex];
					currentGlyphStart = -1;
					glyphIndex++;
				}
			}
		}
		
		for(int letters = 0; letters < alphabet.length(); letters++) {
			char letter = alphabet.charAt(letters);
			this.glyphIndex[(letter & 255)] = letters;
		}
	}
	
	/**
	 * Accepts true, on, +, 1 or one further word, ignoring case; anything else, including an empty
	 * argument, gives false.
	 */
	boolean parseBool(String arg) {
		if(arg.equalsIgnoreCase("true"))
			return true;
		if(arg.equalsIgnoreCase("on"))
			return true;
		if(arg.equalsIgnoreCase("+"))
			return true;
		if(arg.equalsIgnoreCase("1"))
			return true;
		if(arg.equalsIgnoreCase("p" + '\345'))
			return true;
		return false;
	}
	
	void applyCommand(int commandNumber, String args) {
		switch(commandNumber) {
			case commandDebug: {
				host.debugMode = parseBool(args);
				break;
			}
			case commandDirectX: {
				host.engine.directXEnabled = parseBool(args);
				break;
			}
			case commandDisplayDot: {
				host.showSensors = parseBool(args);
				break;
			}
			case commandDumpMapAnimNames: {
				this.host.mapLoader.spriteBank.printNames();
				break;
			}
			case commandExit: {
				this.host.requestRestart();
				break;
			}
			// Expects index,value, e.g. 3,1.5 sets mapScale[3] to 1.5; the index is clamped to
			// 0..15, and text without a comma or with an unparsable number changes nothing.
			case commandGearing: {
				try {
					int commaPos = args.indexOf(",");
					if(commaPos == -1)
						break;
					
					int argNumber;
					double gearingValue;
					
					argNumber = Integer.valueOf(args.substring(0, commaPos)).intValue();
					if(argNumber < 0)
						argNumber = 0;
					if(argNumber > 15)
						argNumber = 15;
					gearingValue = Double.valueOf(args.substring(commaPos + 1)).doubleValue();
					
					this.host.mapScale[argNumber] = gearingValue;
				} catch(NumberFormatException _ex) {
				}
				break;
			}
			case commandLayer: {
				try {
					int commaPos = args.indexOf(",");
					if(commaPos == -1)
						break;

					int layerNumber;
					boolean layerStatus;
					
					layerNumber = Integer.valueOf(args.substring(0, commaPos)).intValue();
					if(layerNumber < 0)
						layerNumber = 0;
					if(layerNumber > 15)
						layerNumber = 15;
					
					// Clears bit layerNumber, since -(1 << n) - 1 equals ~(1 << n); e.g. n = 3
					// gives -9, every bit but 8. The bit is set again only when the value parses
					// as true.
					host.pendingLayers &= -(1 << layerNumber) - 1;
					layerStatus = parseBool(args.substring(commaPos + 1));
					if(layerStatus)
						host.pendingLayers |= (1 << layerNumber);
				} catch(NumberFormatException e) {
				}
				break;
			}
			// The level is clamped to 1..5 before it is stored and previousLevelRequested is
			// raised.
			case commandLevel: {
				try {
					int levelNumber = Integer.valueOf(args).intValue();
					if(levelNumber < 1)
						levelNumber = 1;
					if(levelNumber > 5)
						levelNumber = 5;
					host.level = levelNumber;
					host.previousLevelRequested = true;
				} catch(NumberFormatException e) {
				}
				break;
			}
			case commandNitroTime: {
				try {
					int nitroTime = Integer.valueOf(args).intValue();
					for(int i = 0; i < host.cars.size(); i++) {
						Kart kart = (Kart)host.cars.elementAt(i);
						// Only karts whose teamIndex equals the player index get the boost time.
						if(kart.teamIndex == host.playerIndex)
							kart.boostTimer = nitroTime;
					}
				} catch(NumberFormatException e) {}
				break;
			}
			case commandRefraction: {
				host.blended = parseBool(args);
				break;
			}
			case commandSleepTime: {
				try {
					int sleepTime = Integer.valueOf(args).intValue();
					// Negative values become 1 and values above 1000 become 1000; the change time
					// is stored along with the flag.
					if(sleepTime < 0)
						sleepTime = 1;
					if(sleepTime > 1000)
						sleepTime = 1000;
					
					host.engine.frameDelay = sleepTime;
					host.sleepTimeChangedAt = System.currentTimeMillis();
					host.sleepTimeChanged = true;
				} catch(NumberFormatException e) {
				}
				break;
			}
			case commandSlowmo: {
				this.host.slowMotion = parseBool(args);
				break;
			}
			case commandSmoke: {
				this.host.smokeEnabled = parseBool(args);
			}
		}
	}
	
	/**
	 * Advances scrollOffset until the width from scrollOffset to the cursor, plus 8 pixels of
	 * margin, fits the buffer width; it never moves the view left, which clampScrollBack does.
	 */
	private void updateScroll() {
		String s;
		if(cursorPos < text.length())
			s = text.substring(0, cursorPos);
		else
			s = text;
		int i = textWidth(s) + 4 + 4;
		int j = buffer.width;
		while(i - textWidth(text.substring(0, scrollOffset)) > j) {
			scrollOffset++;
			renderedVersion = 0;
		}
	}
	
	void setFont(Sprite sprite) {
		font = sprite;
		setFontTables(sprite);
	}
	
	/**
	 * True when any pixel in column x of the font has a nonzero alpha byte.
	 */
	private boolean hasInk(int x) {
		for(int y = 0; y < font.height; y++)
			if((font.pixels[x + font.width * y] >> 24 & 255) != 0)
				return true;

		return false;
	}
	
	/**
	 * On-screen width of one character: 3 for space, otherwise its glyph width plus a fixed 2.
	 */
	int charWidth(int c) {
		c &= 255;
		if(c == 32)
			return 3;
		int glyph = glyphIndex[c];
		return glyphWidth[glyph] + 2;
	}
	
	/**
	 * Sums the same advances drawGlyphs uses: glyph width plus letterSpacing, or 3 for a space.
	 */
	int textWidth(String str) {
		int width = 0;
		for(int index = 0; index < str.length(); index++) {
			int c = str.charAt(index);
			c &= 255;
			if(c != 32) {
				int glyph = glyphIndex[c];
				width += glyphWidth[glyph] + letterSpacing;
			} else {
				width += 3;
			}
		}

		return width;
	}
	
	/**
	 * Same layout and early exit as renderVisible, but the cursor is one opaque black column
	 * (0xFF000000) in the gap, and glyphs advance by letterSpacing.
	 */
	void renderVisibleOpaque() {
		if(renderedVersion == host.engine.getNumberOfBuffers())
			return;
		renderedVersion++;

		String shown = text.substring(scrollOffset);
		int j = 4;
		
		for (int i = 0; i < shown.length(); i++) {
			int c = shown.charAt(i);
			c &= 255;
			if (c != 32) {
				int glyph = glyphIndex[c];

				if (j + glyphWidth[glyph] < buffer.width - 8) {
					int i3 = glyphStart[glyph];
					boolean vis = (i == cursorPos - scrollOffset) & cursorVisible;
					for (int i2 = j + buffer.width; i2 < j + (font.height * buffer.width) + buffer.width; i2 += buffer.width) {
						buffer.drawPixels[i2] = vis ? -16777216 : 0;
						buffer.drawPixels[i2 + 1] = 0;
					}

					j += letterSpacing;
					
					for (int i2 = 0; i2 < font.height; i2++) {
						for (int i4 = 0; i4 < glyphWidth[glyph]; i4++) {
							int i5 = font.pixels[i4 + i3 + (i2 * font.width)];
							buffer.drawPixels[j + (i2 + 1) * buffer.width + i4] = i5;
						}
					}
					j += glyphWidth[glyph];
				} else {
					break;
				}
			} else if (j + 3 < buffer.width - 8) {
				boolean vis = (i == cursorPos - scrollOffset) & cursorVisible;
				for (int i2 = j + buffer.width; i2 < j + (font.height * buffer.width) + buffer.width; i2 += buffer.width) {
					buffer.drawPixels[i2] = vis ? -16777216 : 0;
					buffer.drawPixels[i2 + 1] = 0;
				}
				j += 3;
			} else {
				break;
			}
		}
		{
			boolean vis = (shown.length() == cursorPos - scrollOffset) & cursorVisible;
			for(int k = j + buffer.width; k < j + (font.height + 1) * buffer.width; k += buffer.width) {
				buffer.drawPixels[k] = vis ? -16777216 : 0;
				buffer.drawPixels[k + 1] = 0;
			}

			j += 2;
			
			for(int k = buffer.width; k < (font.height + 1) * buffer.width; k += buffer.width)
				for(int i = j + k; i < buffer.width + k; i++)
					buffer.drawPixels[i] = 0;
		}
	}
	
	/**
	 * Replaces the text, puts the cursor at its end and scrolls back to the start; null clears
	 * instead, and text longer than maxLength is cut to maxLength characters.
	 */
	public void setText(String newText) {
		if(newText == null) {
			clear();
			return;
		}

		text = new String(newText);
		cursorPos = newText.length();
		if(cursorPos > maxLength) {
			text = text.substring(0, maxLength);
			cursorPos = maxLength;
		}
		scrollOffset = 0;
		renderedVersion = 0;
	}
	
	public void clear() {
		text = "";
		cursorPos = 0;
		scrollOffset = 0;
		renderedVersion = 0;
	}
	
	/**
	 * readOnly blocks Escape, Enter and Tab; locked blocks Tab and keeps Enter from running
	 * commands until the unlock phrase is entered.
	 */
	boolean readOnly = false;
	boolean locked = true;
}
