import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.awt.Point;

import org.junit.Test;

import app.graphics.Sprite;
import lorvalio.graphics.PixelBuffer;
import lorvalio.graphics.fastmemsprite.PixelBlender;

// Tegning af sprites i pixelbufferen, indlaesning af .sprite-filer og blandingsreglerne.
public class GraphicsTest
{
	static final int BACK = 0x404040;

	@Test
	public void spriteDrawsThroughCopyAndAlphaKinds()
	{
		int opaque = 0xFF112233;
		int half = 0x80FF0000;
		int clear = 0x00ABCDEF;
		Sprite sprite = new Sprite(3, 2, new int[] { opaque, half, clear, clear, opaque, half });
		PixelBuffer buffer = new PixelBuffer(5, 4);
		buffer.clear(BACK);
		// Kind 0 copies every pixel as it is; the left column is cut off.
		sprite.draw(buffer, RenderQueue.KINDS[0], -1, 0, 0);
		// Kind 1 blends by the source alpha; the right column is cut off. 0x40 + (0xFF - 0x40) * 128 / 256 = 0x9F.
		sprite.draw(buffer, RenderQueue.KINDS[1], 3, 2, 0);
		int[] expected = {
			half, clear, BACK, BACK, BACK,
			opaque, half, BACK, BACK, BACK,
			BACK, BACK, BACK, opaque, 0x9F2020,
			BACK, BACK, BACK, BACK, opaque };
		assertArrayEquals(expected, buffer.drawPixels);
	}

	@Test
	public void spriteBankReadsRedCart() throws Exception
	{
		SpriteBank bank = new SpriteBank(GraphicsTest.class.getClassLoader().getResource("sprites/redcart.sprite"));
		int cart = bank.findGroup("CART");
		int dot = bank.findGroup("Dot");
		assertEquals(0, cart);
		assertEquals(1, dot);
		assertEquals(-1, bank.findGroup("wheel"));
		assertEquals(32, bank.getFrameCount(cart));
		assertEquals(1, bank.getFrameCount(dot));

		// Frame indices wrap around the frame count.
		Sprite second = bank.getFrameImage(cart, 1);
		assertSame(second, bank.getFrameImage(cart, 33));
		assertNotSame(second, bank.getFrameImage(cart, 0));
		assertEquals(48, second.width);
		assertEquals(40, second.height);
		Sprite marker = bank.getFrameImage(dot, 7);
		assertSame(bank.getFrameImage(dot, 0), marker);
		assertEquals(4, marker.width);
		assertEquals(0xFFFF00FF, marker.pixels[0]);

		// Offset (-12,-8) of a 48x40 frame; mirroring gives -w - x and -h - y.
		assertEquals(new Point(-12, -8), bank.getFrameOffset(cart, 35, 0));
		assertEquals(new Point(-36, -8), bank.getFrameOffset(cart, 35, 1));
		assertEquals(new Point(-12, -32), bank.getFrameOffset(cart, 35, 2));
		assertEquals(new Point(-36, -32), bank.getFrameOffset(cart, 35, 3));
	}

	@Test
	public void blendersFollowTheirRules()
	{
		// AlphaBlend: 0 keeps the target, 255 gives the source, 128 weighs the source 129/256;
		// the top byte is 0.
		int[] source = { 0x00FFFFFF, 0xFFFF8000, 0xFF2040FF };
		checkAlpha(0, source, BACK, BACK);
		checkAlpha(128, source, 0xA0601F, 0x2F40A0);
		checkAlpha(255, source, 0xFF8000, 0x2040FF);

		// ScreenBlender: the source is lifted to 255 - ((255 - source) * alpha >> 8), then the
		// result is 255 - (lifted * (255 - target) >> 8).
		PixelBlender full = new ScreenBlender(255);
		int[] target = { 0x123456 };
		full.blendRun(new int[] { 0xFF000000 }, 0, target, 0, 1, false);
		assertEquals(0xFFFFFF, target[0]);
		// At 128, source 0x40 lifts to 160: target 100 -> 159, 30 -> 115, 0 -> 96.
		PixelBlender mid = new ScreenBlender(128);
		target[0] = 0x641E00;
		mid.blendRun(new int[] { 0x404040 }, 0, target, 0, 1, false);
		assertEquals(0x9F7360, target[0]);
	}

	// Runs source[1..2] over BACK forwards and mirrored; the pixels around the run stay BACK.
	static void checkAlpha(int alpha, int[] source, int first, int second)
	{
		PixelBlender blender = new AlphaBlend(alpha);
		int[] target = { BACK, BACK, BACK, BACK };
		blender.blendRun(source, 1, target, 1, 2, false);
		assertArrayEquals("alpha " + alpha, new int[] { BACK, first, second, BACK }, target);
		target = new int[] { BACK, BACK, BACK, BACK };
		blender.blendRun(source, 1, target, 1, 2, true);
		assertArrayEquals("mirrored alpha " + alpha, new int[] { BACK, second, first, BACK }, target);
	}
}
