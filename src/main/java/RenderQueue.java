/*
 * Collects sprite draw commands into buckets keyed by a 16-bit value and later replays a chosen
 * key range onto a pixel buffer. Each queue method builds a Command subclass holding a sprite, a
 * blender and position data and hands it to enqueue. enqueue splits the key into four 4-bit
 * indices (layer, group, sort, level) and prepends the command to the list in that slot of a
 * lazily built 16x16x16x16 table. drawRange walks the table from a high key down to a low one and
 * calls execute on each command, which forwards to the matching Sprite draw method. The table is
 * static, so all instances share it until clearQueues drops it.
 */
import app.graphics.Sprite;
import lorvalio.graphics.PixelBuffer;
import lorvalio.graphics.fastmemsprite.AddBlender;
import lorvalio.graphics.fastmemsprite.PixelBlender;
import lorvalio.graphics.fastmemsprite.CopyBlender;
import lorvalio.graphics.fastmemsprite.ColorKeyBlender;
import lorvalio.graphics.fastmemsprite.AlphaBlender;
import lorvalio.graphics.fastmemsprite.SubtractBlender;
import lorvalio.graphics.fastmemsprite.AdditiveBlend;
import lorvalio.graphics.fastmemsprite.SubtractiveBlend;
import lorvalio.graphics.fastmemsprite.MultiplyBlend;
import lorvalio.graphics.fastmemsprite.ScreenBlend;

class RenderQueue {
    static final int LAYER_COUNT = 32;

	static final int KIND_COPY = 0;
	static final int KIND_ALPHA = 1;
	static final int KIND_ADD = 2;
	static final int KIND_ADDITIVE = 3;
	static final int KIND_COLOR_KEY = 4;
	static final int KIND_MULTIPLY = 5;
	static final int KIND_SCREEN = 6;
	static final int KIND_SUBTRACT = 7;
	static final int KIND_SUBTRACTIVE = 8;

    /**
     * Indexed by the KIND_ constants, so the order of entries must match them; the ByKind methods,
     * queueScaledDraw and queueRotatedDraw look their blender up here, and an index outside 0..8
     * throws ArrayIndexOutOfBoundsException.
     */
    static final PixelBlender[] KINDS =
        {
            new CopyBlender(),
            new AlphaBlender(),
            new AddBlender(),
            new AdditiveBlend(),
            new ColorKeyBlender(),
            new MultiplyBlend(),
            new ScreenBlend(),
            new SubtractBlender(),
            new SubtractiveBlend()
            };

    static Command[] layerHeads = new Command[LAYER_COUNT];
    /**
     * Indexed by the layer, group, sort and level nibbles of a key; each level below the top is
     * allocated only when enqueue first needs it, and each leaf entry heads a list of commands.
     */
    static Command[][][][] commandTable = new Command[16][][][];

    /**
     * A node in one key slot's list: nextCommand links to the command queued earlier under the
     * same key, flags keeps the masked key, and kind is the blender handed to the sprite's draw
     * call.
     */
    abstract class Command {
        Command nextCommand;
        int flags;
        Sprite sprite;
        PixelBlender kind;

        abstract void execute(PixelBuffer target);

        Command() {
            owner = RenderQueue.this;
        }

        final RenderQueue owner;
    }

    class DrawCommand extends Command {

        final void execute(PixelBuffer target) {
            this.sprite.draw(target, kind, x, y, flipping);
        }

        int x, y, flipping;

        DrawCommand() {
            super();
        }
    }

    class ScaledCommand extends Command {
        final void execute(PixelBuffer target) {
            this.sprite.drawAtSubpixel(target, kind, x, y, flipping);
        }

        /**
         * Float coordinates let drawAtSubpixel place the sprite between whole pixels.
         */
        float x, y;
        int flipping;

        ScaledCommand() {
            super();
        }
    }

    class TransformCommand extends Command {
        final void execute(PixelBuffer target) {
            this.sprite.drawScaled(target, kind, x, y, width, height, flipping);
        }

        int x, y, width, height, flipping;

        TransformCommand() {
            super();
        }
    }

    class RotatedCommand extends Command {
        final void execute(PixelBuffer target) {
            this.sprite.drawRotated(target, kind, x, y, width, height, rotation);
        }

        int x, y, width, height;
        double rotation;

        RotatedCommand() {
            super();
        }
    }

    class MaskCommand extends Command {
        final void execute(PixelBuffer target) {
            // Ignores kind; the mask and background sprites go straight to
            // SpriteBlitter.blitSprite together with the main sprite.
            SpriteBlitter.blitSprite(this.sprite, mask, background, target, x, y);
        }

        Sprite mask, background;
        int x, y;

        MaskCommand() {
            super();
        }
    }

    final void queueDraw(Sprite sprite, PixelBlender kind, int x, int y, int flags, int flipping) {
        DrawCommand c = new DrawCommand();
        c.sprite = sprite;
        c.kind = kind;
        c.x = x;
        c.y = y;
        c.flipping = flipping;
        c.flags = flags;
        enqueue(c);
    }

    final void queueDrawByKind(Sprite sprite, int kindIndex, int x, int y, int flags, int flipping) {
        DrawCommand c = new DrawCommand();
        c.sprite = sprite;
        c.kind = KINDS[kindIndex];
        c.x = x;
        c.y = y;
        c.flipping = flipping;
        c.flags = flags;
        enqueue(c);
    }

    final void queueScaledDraw(Sprite sprite, int kindIndex, float x, float y, int flags, int flipping) {
        ScaledCommand c = new ScaledCommand();
        c.sprite = sprite;
        c.kind = KINDS[kindIndex];
        c.x = x;
        c.y = y;
        c.flags = flags;
        c.flipping = flipping;
        enqueue(c);
    }

    final void queueTransformDraw(Sprite sprite, PixelBlender kind, int x, int y, int flags, int width, int height, int flipping) {
        TransformCommand c = new TransformCommand();
        c.sprite = sprite;
        c.kind = kind;
        c.x = x;
        c.y = y;
        c.width = width;
        c.height = height;
        c.flipping = flipping;
        c.flags = flags;
        enqueue(c);
    }

    final void queueTransformDrawByKind(Sprite sprite, int kindIndex, int x, int y, int flags, int width, int height, int flipping) {
        TransformCommand c = new TransformCommand();
        c.sprite = sprite;
        c.kind = KINDS[kindIndex];
        c.x = x;
        c.y = y;
        c.width = width;
        c.height = height;
        c.flipping = flipping;
        c.flags = flags;
        enqueue(c);
    }

    final void queueRotatedDraw(Sprite sprite, int kindIndex, int x, int y, int flags, int width, int height, double rotation) {
        RotatedCommand c = new RotatedCommand();
        c.sprite = sprite;
        c.kind = KINDS[kindIndex];
        c.x = x;
        c.y = y;
        c.width = width;
        c.height = height;
        c.rotation = rotation;
        c.flags = flags;
        enqueue(c);
    }

    final void queueMaskedDraw(Sprite sprite, Sprite mask, Sprite background, int x, int y, int flags) {
        // The background is queued first as an alpha-blended plain draw one key below flags, so
        // drawRange, which runs keys from high to low, reaches it right after this command's key.
        // With a level nibble of 0 the subtraction borrows from the sort nibble (0x1230 gives
        // 0x122F), and flags 0 becomes -1, which enqueue masks to 0xFFFF.
        queueDrawByKind(background, KIND_ALPHA, x, y, flags - 1, 0);
        MaskCommand c = new MaskCommand();
        c.sprite = sprite;
        c.mask = mask;
        c.background = background;
        c.kind = null;
        c.x = x;
        c.y = y;
        c.flags = flags;
        enqueue(c);
    }

    private static final void enqueue(Command command) {
        // Only the low 16 bits form the key; higher bits are discarded here and the masked value
        // stays in the command.
        command.flags &= 0xFFFF;
        int layer = command.flags >> 12 & 0xF;
        int group = command.flags >> 8 & 0xF;
        int sort = command.flags >> 4 & 0xF;
        // Example: flags 0x2A51 gives layer 2, group 10, sort 5, level 1.
        int level = command.flags & 0xF;

        if (commandTable[layer] == null) commandTable[layer] = new Command[16][][];
        Command[][][] layerGroup = commandTable[layer];

        if (layerGroup[group] == null) layerGroup[group] = new Command[16][];
        Command[][] groupSlot = layerGroup[group];

        if (groupSlot[sort] == null) groupSlot[sort] = new Command[16];
        Command[] sortGroup = groupSlot[sort];

        // Prepending means commands that share a key run in reverse order of queuing.
        command.nextCommand = sortGroup[level];
        sortGroup[level] = command;
    }

    static final void clearQueues() {
        // Dropping the top-level entries discards every queued command; the lower arrays are
        // rebuilt on the next enqueue.
        for (int i = 0; i < 16; i++) commandTable[i] = null;
    }

    // Runs every queued command with a key from 'from' down to 'to', walking the four nibble levels
    static final void drawRange(PixelBuffer target, int from, int to) {
		// Only the low 16 bits of both keys are used. The start nibbles below the layer apply only
		// to the first slot visited at each depth and are reset to 0xF once that slot is done; the
		// end nibbles apply only along the path of the final layer and group. Example: from 0x2310
		// to 0x2300 runs level 0 of sort 1, then levels 15 down to 0 of sort 0, all in group 3 of
		// layer 2.
		int start = from & 0xFFFF, end = to & 0xFFFF;
		int layerStart = (start >> 12 & 0xF);
		int layerEnd = (end >> 12 & 0xF);
		int groupStart = (start >> 8 & 0xF);
		int sortStart = (start >> 4 & 0xF);
		int levelStart = (start & 0xF);
		boolean lastLayer = false;
		boolean lastGroup = false;
		// If the layer nibble of from is below that of to, nothing runs.
		for (int ly = layerStart; ly >= layerEnd; ly--) {
			Command[][][] lg = commandTable[ly];
			if (lg != null) {
				int groupEnd;
				if (ly == layerEnd) {
					groupEnd = (end >> 8 & 0xF);
					lastLayer = true;
				} else {
					groupEnd = 0;
				}
				for (int gi = groupStart; gi >= groupEnd; gi--) {
					Command[][] groupSlot = lg[gi];
					if (groupSlot != null) {
						int sortEnd;
						if (lastLayer && gi == groupEnd) {
							sortEnd = (end >> 4 & 0xF);
							lastGroup = true;
						} else {
							sortEnd = 0;
						}
						for (int si = sortStart; si >= sortEnd; si--) {
							Command[] sortSlot = groupSlot[si];
							if (sortSlot != null) {
								int levelEnd;
								if (lastGroup && si == sortEnd) {
									levelEnd = (end & 0xF);
								} else {
									levelEnd = 0;
								}
								for (int li = levelStart; li >= levelEnd; li--) {
									for (Command command = sortSlot[li]; command != null; command = command.nextCommand)
										command.execute(target);
								}
							}
							// Any later sort slot in this group starts from level 15.
							levelStart = 0xF; // (reset)
						}
					} else {
						levelStart = 0xF; // (reset)
					}
					sortStart = 0xF; // (reset)
				}
			} else {
				// An empty layer still uses up the start nibbles, so the next layer is walked in
				// full.
				levelStart = 0xF; // (reset)
				sortStart = 0xF;
			}
			groupStart = 0xF; // (reset)
		}
	}
}
