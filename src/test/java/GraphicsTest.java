import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.awt.Point;
import java.util.Arrays;

import org.junit.Test;

import app.graphics.Sprite;
import lorvalio.graphics.PixelBuffer;
import lorvalio.graphics.fastmemsprite.PixelBlender;
import ui.graphics.PixelCanvas;
import ui.graphics.Polygons;
import ui.graphics.RectFiller;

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
		// KIND_COPY copies every pixel as it is; the left column is cut off.
		sprite.draw(buffer, RenderQueue.KINDS[RenderQueue.KIND_COPY], -1, 0, 0);
		// KIND_ALPHA blends by the source alpha; the right column is cut off. 0x40 + (0xFF - 0x40) * 128 / 256 = 0x9F.
		sprite.draw(buffer, RenderQueue.KINDS[RenderQueue.KIND_ALPHA], 3, 2, 0);
		int[] expected = {
			half, clear, BACK, BACK, BACK,
			opaque, half, BACK, BACK, BACK,
			BACK, BACK, BACK, opaque, 0x9F2020,
			BACK, BACK, BACK, BACK, opaque };
		assertArrayEquals(expected, buffer.drawPixels);
	}

	@Test
	public void flippedSpritesDrawEveryRow()
	{
		Sprite sprite = new Sprite(2, 2, new int[] { 1, 2, 3, 4 });
		PixelBuffer buffer = new PixelBuffer(2, 2);
		sprite.draw(buffer, RenderQueue.KINDS[RenderQueue.KIND_COPY], 0, 0, Sprite.FLIP_VERTICAL);
		assertArrayEquals(new int[] { 3, 4, 1, 2 }, buffer.drawPixels);
		sprite.draw(buffer, RenderQueue.KINDS[RenderQueue.KIND_COPY], 0, 0, Sprite.FLIP_HORIZONTAL | Sprite.FLIP_VERTICAL);
		assertArrayEquals(new int[] { 4, 3, 2, 1 }, buffer.drawPixels);
	}

	// A box reaching below a 4x3 canvas ends at its last row; a triangle's outline is closed.
	@Test
	public void canvasOutlinesStayInsideAndClose()
	{
		int[] pixels = new int[4 * 3];
		RectFiller.drawRect(new PixelCanvas(pixels, 4, 3), 1, 1, 3, 5, 7);
		assertArrayEquals(new int[] { 0, 0, 0, 0, 0, 7, 7, 0, 0, 7, 7, 0 }, pixels);

		pixels = new int[8 * 8];
		Polygons.drawPolygon(new PixelCanvas(pixels, 8, 8), 0, 0, new int[] { 1, 1, 6, 1, 1, 6 }, 7);
		assertEquals("closing edge", 7, pixels[3 * 8 + 1]);
	}

	// Skid marks on a map 640 wide: the third block column is its own, not the next row's first.
	@Test
	public void lightStaysWhereItWasAdded()
	{
		LightMap light = new LightMap(640, 512);
		light.addLight(10, 266, 100);
		int[] pixels = new int[320 * 224];
		Arrays.fill(pixels, BACK);
		light.darkenFrame(new PixelCanvas(pixels, 320, 224), 320, 0);
		assertEquals(BACK, pixels[10 * 320 + 202]);
		light.darkenFrame(new PixelCanvas(pixels, 320, 224), 0, 256);
		assertEquals(0, pixels[10 * 320 + 10]);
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
