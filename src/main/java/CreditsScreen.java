/*
 * Plays the end-of-game sequence as a state machine that advances once per paint call. Unless the
 * final level was reached, it first stamps a game-over image and waits. It then darkens the back
 * buffer to black, reveals a centred logo row by row, scrolls the credit lines up from the bottom,
 * holds, and fades to black again before returning to the menu. The fields fadeAmount, logoRows,
 * scrollRows and holdTime carry progress between frames. Any mouse press or key press skips
 * straight to the menu.
 */
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Point;

import app.graphics.Sprite;
import lorvalio.graphics.PixelBuffer;

// Ecran de fin : game over, apparition du logo puis generique defilant.
class CreditsScreen extends GameScreen
{
	/**
	 * Each entry fills a band 12 pixel rows high in the scroll, so the empty strings act as
	 * vertical spacing between sections.
	 */
	String[] creditLines = {"GAMEPLAY & ARTWORK", "", "Erik Holm", "Lars Vik", "", "", "", "PROGRAMMING", "",
			"Ole Strand", "", "", "", "COPYWRITER", "", "Ida Dahl", "", "", "", "MUSIC", "", "Nils Aage Moberg",
			"", "", "", "SOUND EFFECTS", "", "Ole Strand", "", "", "", "PRODUCER", "", "Henrik Bakke", "", "",
			"", "INTERNAL TESTERS", "", "Sven Eng", "Tomas Lind", "Karl Fjord", "Peter Skov",
			"Mikkel Ros", "Emil Sand", "", "", "", "EXTERNAL TESTERS", "", "Rasmus Vik",
			"Jakob Lunde Hansen", "", "", "", "", "", "", "", "", "", "",
			"Copyright 2000 \u00a4 by Example Games Studio", "", "", "", "", "", "", "", ""};
	RaceGame world;
	Sprite logo;
	Sprite gameOverImage;
	Point gameOverOffset;
	CommandConsole font;
	int fadeAmount = 0;
	static final int STATE_FADE = 0;
	static final int STATE_LOGO = 1;
	static final int STATE_SCROLL = 2;
	static final int STATE_HOLD = 3;
	static final int STATE_FADE_OUT = 4;
	static final int STATE_START = 5;
	static final int STATE_GAME_OVER = 6;
	/**
	 * Starts in STATE_START, which picks between the game-over pause and going straight to the
	 * first fade.
	 */
	int state = STATE_START;
	int gameOverTime = 200;
	int holdTime = 0;
	int logoRows = 0;
	int spareCounter = 0;
	/**
	 * Count of credit pixel rows drawn so far; divided by 12 it gives the current line, and the
	 * remainder gives the row within that line's glyphs.
	 */
	int scrollRows = 0;

	// Assombrit l'image ; renvoie vrai une fois le noir atteint.
	public boolean fadeToBlack(PixelBuffer buffer, int amount)
	{
		// Subtracts amount from each channel and clamps at 0, so 0x804020 darkened by 0x30 becomes
		// 0x501000; the top byte of the word is not written back.
		if (fadeAmount < 255)
		{
			int index = 0;
			for (int y = 0; y < buffer.height; y++)
			{
				for (int x = 0; x < buffer.width; x++)
				{
					int pixel = buffer.drawPixels[index];
					int green = pixel >> 8 & 0xff;
					int blue = pixel & 0xff;
					int red = (pixel >> 16 & 0xff) - amount;
					if (red < 0)
					{
						red = 0;
					}
					int darkGreen = green - amount;
					if (darkGreen < 0)
					{
						darkGreen = 0;
					}
					int darkBlue = blue - amount;
					if (darkBlue < 0)
					{
						darkBlue = 0;
					}
					buffer.drawPixels[index++] = red << 16 | darkGreen << 8 | darkBlue;
				}
			}
			// True comes only on the call after the total reaches 255, so the caller always gets
			// at least one extra frame.
			fadeAmount += amount;
			return false;
		}
		return true;
	}

	// Dessine une ligne de pixels du texte courant ; renvoie vrai a la fin du generique.
	boolean drawCreditRow(PixelBuffer buffer, int row)
	{
		// Reaching one past the last line ends the credits; at 12 rows per line, that happens at
		// scrollRows = creditLines.length * 12.
		int line = scrollRows / 12;
		if (line == creditLines.length)
		{
			return true;
		}
		String text = creditLines[line];
		int glyphRow = scrollRows % 12;
		if (glyphRow > 12)
		{
			return false;
		}
		// Measures the line first: a space adds 3 pixels and every other character adds its glyph
		// width plus one pixel of gap.
		int textWidth = 0;
		for (int c = 0; c < text.length(); c++)
		{
			int code = text.charAt(c) & 0xff;
			if (code == 32)
			{
				textWidth += 3;
			}
			else
			{
				int glyph = font.glyphIndex[code];
				textWidth += font.glyphWidth[glyph] + 1;
			}
		}
		// Centres the text; for example a 100-pixel line in a 320-pixel buffer starts at x = 110.
		int x = (buffer.width - textWidth) / 2;
		for (int c = 0; c < text.length(); c++)
		{
			int code = text.charAt(c) & 0xff;
			if (code != 32)
			{
				int glyph = font.glyphIndex[code];
				// A glyph that would end within 8 pixels of the right edge stops the row, so the
				// rest of an overlong line is dropped.
				if (x + font.glyphWidth[glyph] < buffer.width - 8)
				{
					int glyphX = font.glyphStart[glyph];
					// This one-pixel step is the gap that the width pass counted as glyphWidth +
					// 1.
					x++;
					for (int px = 0; px < font.glyphWidth[glyph]; px++)
					{
						int pixel = font.font.pixels[px + glyphX + glyphRow * font.font.width];
						buffer.drawPixels[x + row * buffer.width + px] = pixel;
					}
					x += font.glyphWidth[glyph];
					continue;
				}
				return false;
			}
			x += 3;
		}
		return false;
	}

	/**
	 * Loads the logo, the game-over frame and its offset, and the font strip that drawCreditRow
	 * reads glyph rows from.
	 */
	CreditsScreen(GameEngine engine)
	{
		super(engine);
		world = engine.game;
		logo = loader.loadSprite("sprites/logo.sprite").getFrameImage(0, 0);
		world.showingCredits = true;
		SpriteBank gameOverSprite = loader.loadSprite("sprites/gameover.sprite");
		gameOverOffset = gameOverSprite.getFrameOffset(0, 0, 0);
		gameOverImage = gameOverSprite.getFrameImage(0, 0);
		font = new CommandConsole(engine.game, null);
		font.loadFont("gfx/font_frutiger65.gif");
	}

	void returnToTitle()
	{
		engine.menu.finishHeat();
		engine.menu.showMenu();
	}

	public void paint(Graphics graphics)
	{
		world.updateFrameTiming();
		switch (state)
		{
			case STATE_FADE:
				{
					// The fade, logo, scroll, hold and fade-out states each turn elapsed frame
					// time into a step and clamp it to 0..255 before using it.
					int step = world.frameTimer.takeWholeUnits(world.avgFrameMs, 5);
					if (step < 0)
					{
						step = 0;
					}
					if (step > 255)
					{
						step = 255;
					}
					if (fadeToBlack(world.backBuffer, step))
					{
						state = STATE_LOGO;
					}
					break;
				}
			case STATE_LOGO:
				{
					int step = world.frameTimer.takeWholeUnits(world.avgFrameMs, 20);
					if (step < 0)
					{
						step = 0;
					}
					if (step > 255)
					{
						step = 255;
					}
					if (revealLogo(world.backBuffer, step))
					{
						state = STATE_SCROLL;
					}
					break;
				}
			case STATE_SCROLL:
				{
					int step = world.frameTimer.takeWholeUnits(world.avgFrameMs, 50);
					if (step < 0)
					{
						step = 0;
					}
					if (step > 255)
					{
						step = 255;
					}
					if (scrollCredits(world.backBuffer, step))
					{
						// Clears the first fade's total; otherwise the fade-out would see 255 and
						// return to the menu without darkening anything.
						fadeAmount = 0;
						state = STATE_HOLD;
					}
					break;
				}
			case STATE_HOLD:
				{
					int step = world.frameTimer.takeWholeUnits(world.avgFrameMs, 10);
					if (step < 0)
					{
						step = 0;
					}
					if (step > 255)
					{
						step = 255;
					}
					if (holdTime > 200)
					{
						state = STATE_FADE_OUT;
					}
					holdTime += step;
					break;
				}
			case STATE_FADE_OUT:
				{
					int step = world.frameTimer.takeWholeUnits(world.avgFrameMs, 25);
					if (step < 0)
					{
						step = 0;
					}
					if (step > 255)
					{
						step = 255;
					}
					if (fadeToBlack(world.backBuffer, step))
					{
						returnToTitle();
					}
					break;
				}
			case STATE_START:
				// On the final level the game-over image and its countdown are skipped.
				if (world.finalLevel)
				{
					state = STATE_FADE;
					break;
				}
				gameOverImage.draw(world.backBuffer, RenderQueue.KINDS[RenderQueue.KIND_ALPHA], 160 + gameOverOffset.x,
						112 + gameOverOffset.y, 0);
				state = STATE_GAME_OVER;
				break;
			case STATE_GAME_OVER:
				{
					int step = world.frameTimer.takeWholeUnits(world.avgFrameMs, 10);
					// gameOverTime starts at 200 and this step is not clamped, so a long frame can
					// end the pause in a single call.
					gameOverTime -= step;
					if (gameOverTime < 0)
					{
						state = STATE_FADE;
					}
					break;
				}
			default:
				break;
		}
		// Background, menu buttons and HUD are drawn after the state step on every frame,
		// whichever state is active.
		world.drawBackground(graphics);
		engine.menu.drawButtons(graphics);
		world.hudPanel.renderVisible();
		world.hudBuffer.draw(graphics, 110, 247, engine);
	}

	// Fait monter l'image et ajoute en bas les nouvelles lignes du generique.
	public boolean scrollCredits(PixelBuffer buffer, int rows)
	{
		// A zero step draws nothing and cannot end the credits.
		if (rows == 0)
		{
			return false;
		}
		System.arraycopy(buffer.drawPixels, rows * buffer.width, buffer.drawPixels, 0, buffer.width * (buffer.height - rows));
		for (int p = buffer.width * (buffer.height - rows); p < buffer.width * buffer.height; p++)
		{
			buffer.drawPixels[p] = 0;
		}
		int row = buffer.height - rows;
		for (int n = 0; n < rows; n++)
		{
			if (drawCreditRow(buffer, row))
			{
				return true;
			}
			scrollRows++;
			row++;
		}
		return false;
	}

	// Devoile le logo ligne par ligne, les lignes recentes etant eclaircies.
	public boolean revealLogo(PixelBuffer buffer, int speed)
	{
		// Draws min(logoRows, logo.height) rows, working from the lowest drawn row upward.
		int rows = this.logoRows;
		if (rows > logo.height)
		{
			rows = logo.height;
		}
		// The newest row gets 255 - logoRows added to each channel and every row above it 16 less,
		// floored at 0. At logoRows 40 that gives 215, then 199, then 183.
		int boost = 255 - this.logoRows;
		int target = (buffer.width - logo.width >> 1) + ((buffer.height - logo.height >> 1) + rows) * buffer.width;
		while (rows-- > 0)
		{
			if (boost < 0)
			{
				boost = 0;
			}
			int source = rows * logo.width;
			for (int x = 0; x < logo.width; x++)
			{
				int pixel = logo.pixels[source++];
				int opacity = pixel >> 24 & 0xff;
				// Fully transparent logo pixels leave the buffer unchanged.
				if (opacity == 0)
				{
					target++;
				}
				else
				{
					int green = pixel >> 8 & 0xff;
					int blue = pixel & 0xff;
					int red = (pixel >> 16 & 0xff) + boost;
					if (red > 255)
					{
						red = 255;
					}
					int lightGreen = green + boost;
					if (lightGreen > 255)
					{
						lightGreen = 255;
					}
					int lightBlue = blue + boost;
					if (lightBlue > 255)
					{
						lightBlue = 255;
					}
					// Each lightened channel is scaled by opacity / 256 before it is written.
					buffer.drawPixels[target++] = red * opacity >> 8 << 16 | lightGreen * opacity >> 8 << 8
							| lightBlue * opacity >> 8;
				}
			}
			// Moves one buffer row up and back to the left edge of the logo.
			target -= buffer.width + logo.width;
			boost -= 16;
		}
		this.logoRows += speed;
		// Runs 100 units past the full height so the brightening of the last rows can settle
		// before scrolling starts.
		if (this.logoRows < logo.height + 100)
		{
			return false;
		}
		return true;
	}

	public boolean mouseDown(Event event, int x, int y)
	{
		// Any press ends the sequence at once, from whichever state is current.
		returnToTitle();
		return true;
	}

	public boolean keyDown(Event event, int key)
	{
		returnToTitle();
		return true;
	}
}
