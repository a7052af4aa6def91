/*
 * Holds named groups of sprite frames, each frame with an anchor offset, and queues them for
 * drawing through a game's render queue. One constructor reads a gzip stream from a URL: a
 * four-byte signature, the group count, group names, frame counts, then per group a type byte and
 * its frames, either raw ARGB ints or an alpha byte plane plus an image decoded by the AWT
 * toolkit. The other builds frames from a SpriteSheetLoader's tile data via decodeFrame and crops
 * each to its non-transparent bounds. The draw methods subtract the focused view position and hand
 * the frame image to RenderQueue.
 */
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

import app.graphics.Sprite;

class SpriteBank {
    SpriteGroup[] groups;
    int groupCount;

    // SpriteBank methods
    int getFrameCount(int group) {
        // A negative group, as findGroup returns for an unknown name, gives 0.
        if (group < 0) return 0x0;
        return groups[group].frames.length;
    }

    void drawFrame(RaceGame game, int kindIndex, int group, int frame, int x, int y, int flags, int mirror) {
        if (group < 0) return;
        SpriteGroup sg = groups[group];
        // The frame index wraps by the group's frame count, so an ever-increasing animation
        // counter cycles; a group with zero frames throws ArithmeticException.
        SpriteFrame f = sg.frames[frame % sg.frameCount];
        int fx, fy;
        // Mirroring reflects the frame's box about the anchor: with width 20 and offsetX -5 the
        // box spans -5..15 unflipped and -15..5 flipped.
        if ((mirror & 0x1) != 0x0) fx = -f.image.width - f.offsetX;
        else fx = f.offsetX;
        if ((mirror & 0x2) != 0x0) fy = -f.image.height - f.offsetY;
        else fy = f.offsetY;
        // World coordinates become screen coordinates by subtracting the focused view's position;
        // the frame offset is added after that.
        game.renderQueue.queueDrawByKind(f.image, kindIndex, x - game.screenX[game.focusIndex] + fx, y - game.screenY[game.focusIndex] + fy, flags, mirror);
    }

    public SpriteBank(URL url) throws IOException {
        URLConnection urlConnection = url.openConnection();

        urlConnection.setUseCaches(true);
        InputStream inputstream = urlConnection.getInputStream();
        GZIPInputStream gzipinputstream = new GZIPInputStream(inputstream);
        DataInputStream gzipdatainputstream = new DataInputStream(gzipinputstream);
        byte[] header = new byte[0x4];
        gzipdatainputstream.readFully(header);

        // If the signature does not match, nothing more is read: groups stays null, groupCount
        // stays 0, and the streams are still closed.
        if (header[0x0] == 0x6A && header[0x1] == 0x73 && header[0x2] == 0x6A && header[0x3] == 0x73) {
            groupCount = gzipdatainputstream.readInt();
            if (groupCount < 0) throw new IOException("invalid group count: " + groupCount);
            groups = new SpriteGroup[groupCount];
            for (int i = 0 ; i < groupCount; i++)
                groups[i] = new SpriteGroup();

            int groupNameTotal = gzipdatainputstream.readInt();
            for (int i = 0x0; i < groupNameTotal; i++) {
                // Each name is a short character count and that many chars; the int after it picks
                // which group receives the name, and groups never named keep a null name.
                int nameLength = gzipdatainputstream.readShort();
                if (nameLength < 0) throw new IOException("invalid name length: " + nameLength);
                String s = "";
                for (; nameLength != 0; nameLength--) s = new StringBuffer().append(s).append(gzipdatainputstream.readChar()).toString();
                int groupIndex = gzipdatainputstream.readInt();
                if (groupIndex < 0 || groupIndex >= groupCount) throw new IOException("invalid group index: " + groupIndex);
                groups[groupIndex].name = s;
            }

            for (int i = 0x0; i < groupCount; i++) {
                SpriteGroup group = groups[i];
                // All frame counts come before all frame data, so every frames array exists before
                // any pixels are read.
                group.frameCount = gzipdatainputstream.readShort();
                if (group.frameCount < 0) throw new IOException("invalid frame count: " + group.frameCount);
                group.frames = new SpriteFrame[group.frameCount];
            }

            for (int j = 0x0; j < groupCount; j++) {
                SpriteGroup group = groups[j];
                byte type = gzipdatainputstream.readByte();
                for (int i1 = 0x0; i1 < group.frameCount; i1++) {
                    SpriteFrame f = new SpriteFrame();
                    if (type == 0x6A) {
                        f.offsetX = gzipdatainputstream.readInt();
                        f.offsetY = gzipdatainputstream.readInt();
                        int frame_width = gzipdatainputstream.readInt();
                        int frame_height = gzipdatainputstream.readInt();
                        int[] pixels = new int[checkedArea(frame_width, frame_height)];
                        for (int j1 = 0x0; j1 < frame_width * frame_height; j1++) {
                            // The shift keeps the byte's bits exactly as the alpha channel, since
                            // the sign-extended bits are shifted out: -1 becomes 0xFF000000.
                            pixels[j1] = gzipdatainputstream.readByte() << 24;
                        }

                        int[] imagePixels = new int[frame_width * frame_height];
                        int jpgLength = gzipdatainputstream.readInt();
                        if (jpgLength < 0) throw new IOException("invalid image data length: " + jpgLength);
                        byte[] jpgdata = new byte[jpgLength];
                        for (int l1 = 0; l1 < jpgdata.length; l1++)
                            jpgdata[l1] = gzipdatainputstream.readByte();

                        // The encoded image supplies only colour; PixelGrabber copies it into
                        // imagePixels, and any exception from grabPixels is ignored, leaving
                        // unfilled entries zero.
                        Image jpegimage = Toolkit.getDefaultToolkit().createImage(jpgdata, 0x0, jpgdata.length);
                        PixelGrabber pixelgrabber = new PixelGrabber(jpegimage, 0x0, 0x0, frame_width, frame_height, imagePixels, 0x0, frame_width);
                        try {
                            pixelgrabber.grabPixels();
                        } catch (Exception exception) { }

                        for (int i2 = 0; i2 < pixels.length; i2++)
                            pixels[i2] |= imagePixels[i2] & 0xFFFFFF;

                        f.image = new Sprite(frame_width, frame_height, pixels);
                        group.frames[i1] = f;
                    } else if (type == 0x75) {
                        f.offsetX = gzipdatainputstream.readInt();
                        f.offsetY = gzipdatainputstream.readInt();
                        int frame_width = gzipdatainputstream.readInt();
                        int frame_height = gzipdatainputstream.readInt();
                        int[] pixels = new int[checkedArea(frame_width, frame_height)];
                        // This frame type stores each pixel as a full ARGB int.
                        for (int j1 = 0x0; j1 < frame_width * frame_height; j1++)
                            pixels[j1] = gzipdatainputstream.readInt();

                        f.image = new Sprite(frame_width, frame_height, pixels);
                        group.frames[i1] = f;
                    } else {
                        System.out.println("error loading");
                        throw new IOException("invalid frame type: " + type);
                    }
                }

            }

        }
        gzipdatainputstream.close();
        gzipinputstream.close();
        inputstream.close();
    }

    private static int checkedArea(int width, int height) throws IOException {
        // Rejects negative sizes and areas beyond int range before any array is allocated; e.g.
        // 70000x70000 is about 4.9 billion and fails.
        if (width < 0 || height < 0 || (long) width * height > Integer.MAX_VALUE)
            throw new IOException("invalid frame size: " + width + "x" + height);
        return width * height;
    }

    SpriteBank(SpriteSheetLoader owner) {
        SpriteSheetLoader.AnimSequence[] anims = owner.anims;
        groupCount = 0x0;
        // Only sequences with a non-empty label become groups, so group indices here can differ
        // from sequence indices.
        for (int i = 0x0; i < anims.length; i++)
            if (anims[i].label != null && anims[i].label.length != 0x0) groupCount++;
        groups = new SpriteGroup[groupCount];

        int groupIndex = 0x0;
        for (int i = 0x0; i < anims.length; i++) {
            try {
                if (anims[i].label != null && anims[i].label.length != 0x0) {
                    groups[groupIndex] = new SpriteGroup();
                    groups[groupIndex].name = new String(anims[i].label);
                    groups[groupIndex].frameCount = anims[i].sequenceLength;
                    groups[groupIndex].frames = new SpriteFrame[groups[groupIndex].frameCount];

                    for (int j = 0x0; j < groups[groupIndex].frameCount; j++) {
                        SpriteFrame f = new SpriteFrame();
                        groups[groupIndex].frames[j] = f;
                        int[] frame = decodeFrame(owner, anims[i], j);
                        // A frame is frameWidth by frameHeight cells of 32 pixels; an offset of
                        // minus half the full size puts the anchor at the frame's centre.
                        f.offsetX = -(anims[i].frameWidth << 4);
                        f.offsetY = -(anims[i].frameHeight << 4);
                        int maxX = anims[i].frameWidth << 5, maxY = anims[i].frameHeight << 5;

                        int x1 = 0x0, y1 = 0x0, x2 = maxX - 0x1, y2 = maxY - 0x1;

                        // crop the frame to the bounds of its non-transparent pixels
                        boolean found = false;
                        // Four scans find the first and last columns and rows holding nonzero
                        // alpha; a fully transparent frame keeps the defaults and is not cropped.
                        for (int x = 0x0; x < maxX; x++) {
                            for (int y = 0x0; y < maxY; y++)
                                if (((frame[x + y * maxX] >> 24) & 0xFF) != 0x0) {
                                    found = true;
                                    x1 = x;
                                    break;
                                }
                            if (found) break;
                        }
                        found = false;
                        for (int x = maxX; x-- > 0x0; ) {
                            for (int y = 0x0; y < maxY; y++)
                                if (((frame[x + y * maxX] >> 24) & 0xFF) != 0x0) {
                                    found = true;
                                    x2 = x;
                                    break;
                                }
                            if (found) break;
                        }
                        found = false;
                        for (int y = 0x0; y < maxY; y++) {
                            for (int x = 0x0; x < maxX; x++)
                                if (((frame[x + y * maxX] >> 24) & 0xFF) != 0x0) {
                                    found = true;
                                    y1 = y;
                                    break;
                                }
                            if (found) break;
                        }
                        found = false;
                        for (int y = maxY; y-- > 0x0; ) {
                            for (int x = 0x0; x < maxX; x++)
                                if (((frame[x + y * maxX] >> 24) & 0xFF) != 0x0) {
                                    found = true;
                                    y2 = y;
                                    break;
                                }
                            if (found) break;
                        }
                        // Makes x2 and y2 exclusive. Example: maxX 64 with opaque columns 10 to 40
                        // gives x1 10, x2 41, width 31, and offsetX -32 + 10 = -22, so pixels keep
                        // their position relative to the anchor.
                        x2++;
                        y2++;
                        f.offsetX += x1;
                        f.offsetY += y1;
                        int newWidth = x2 - x1;
                        int newHeight = y2 - y1;
                        int[] temp = new int[newWidth * newHeight];
                        int index = 0x0;
                        for (int y = y1; y < y2; y++) {
                            for (int x = x1; x < x2; x++) {
                                temp[index++] = frame[y * maxX + x];
                            }

                        }

                        frame = null;
                        f.image = new Sprite(newWidth, newHeight, temp);
                    }
                    groupIndex++;
                }
            } catch (Throwable exception) {
                System.out.println(exception);
                continue;
            }
        }

    }

    void queueScaled(RaceGame game, int kindIndex, int group, int frame, int x, int y, int flags, int width, int height, int flipping) {
        if (group < 0) return;
        SpriteGroup sg = groups[group];
        SpriteFrame f = sg.frames[frame % sg.frameCount];
        // Unlike drawFrame, this method and the rotated and plain variants pass the screen
        // position without adding the frame offset.
        game.renderQueue.queueTransformDrawByKind(f.image, kindIndex, x - game.screenX[game.focusIndex], y - game.screenY[game.focusIndex], flags, width, height, flipping);
    }

    void drawRotated(RaceGame game, int kindIndex, int group, int frame, int x, int y, int flags, int width, int height, double rotation) {
        if (group < 0) return;
        SpriteGroup sg = groups[group];
        SpriteFrame sf = sg.frames[frame % sg.frameCount];
        game.renderQueue.queueRotatedDraw(sf.image, kindIndex, x - game.screenX[game.focusIndex], y - game.screenY[game.focusIndex], flags, width, height, rotation);
    }

    private int[] decodeFrame(SpriteSheetLoader ssl, SpriteSheetLoader.AnimSequence sequence, int index) {
        // Buffer for one full frame, 32 pixels per cell each way; frameArea * index selects this
        // frame's run of entries in frameCells, laid out row by row with frameWidth cells per row.
        int[] pixels = new int[(sequence.frameWidth << 5) * (sequence.frameHeight << 5)];
        int frameBaseIndex = sequence.frameArea * index;
        try {
            for (int baseY = 0x0; baseY < sequence.frameHeight << 5; baseY += 0x20) {
                for (int baseX = 0x0; baseX < sequence.frameWidth << 5; baseX += 0x20) {
                    int cellIndex = (sequence.frameCells[(frameBaseIndex + (baseX >> 5) + (baseY >> 5) * sequence.frameWidth)]);
                    // Each cell entry holds the alpha cell number in its high 16 bits and the
                    // colour cell number in its low 16.
                    int alphaCell = (cellIndex >> 16 & 0xFFFF), colorCell = cellIndex & 0xFFFF;
                    // Each cell owns 16 consecutive blockLookup entries, one per 8x8 block in
                    // row-major order to match the loops below; a block number times 64 is that
                    // block's first pixel in tilePixels.
                    int alphaLookup = alphaCell << 4, colorLookup = colorCell << 4;

                    for (int y = baseY; y < baseY + 0x20; y += 0x8) {
                        for (int x = baseX; x < baseX + 0x20; x += 0x8) {
                            int colorStart = ssl.blockLookup[colorLookup++] << 6;
                            int alphaStart = ssl.blockLookup[alphaLookup++] << 6;

                            for (int y1 = y; y1 < y + 0x8; y1++) {
                                for (int x1 = x; x1 < x + 0x8; x1++) {
                                    // Colour comes from the low 24 bits of the colour tile pixel
                                    // and alpha from the low byte of the alpha tile pixel.
                                    pixels[y1 * (sequence.frameWidth << 5) + x1] = (ssl.tilePixels[colorStart++] & 0xFFFFFF | (ssl.tilePixels[alphaStart++] << 24));
                                }

                            }

                        }

                    }

                }

            }

            return pixels;
        } catch (Throwable _ex) {
            // On an error the partly filled buffer is still returned after printing.
            System.out.println(_ex);
        }
        return pixels;
    }

    Point getFrameOffset(int anim, int index, int mirror) {
        // Gives the same offset drawFrame adds, or null for a negative group.
        if (anim < 0) return null;
        SpriteGroup sg = groups[anim];
        SpriteFrame f = sg.frames[index % sg.frameCount];
        int fx, fy;
        if ((mirror & 0x1) != 0x0) fx = -f.image.width - f.offsetX;
        else fx = f.offsetX;
        if ((mirror & 0x2) != 0x0) fy = -f.image.height - f.offsetY;
        else fy = f.offsetY;
        return new Point(fx, fy);
    }

    void printNames() {
        for (int i = 0x0; i < groupCount; i++) {
            System.out.println(groups[i].name);
        }
    }

    int findGroup(String name) {
        for (int i = 0x0; i < groupCount; i++) {
            // Case-insensitive; -1 means no match, which the draw methods treat as nothing to
            // draw.
            if (groups[i].name.equalsIgnoreCase(name)) return i;
        }
        return -1;
    }

    void drawPlain(RaceGame game, int kindIndex, int group, int frame, int x, int y, int flags, int mirror) {
        if (group < 0) return;
        SpriteGroup sg = groups[group];
        SpriteFrame f = sg.frames[frame % sg.frameCount];
        game.renderQueue.queueDrawByKind(f.image, kindIndex, x - game.screenX[game.focusIndex], y - game.screenY[game.focusIndex], flags, mirror);
    }

    Sprite getFrameImage(int group, int frame) {
        if (group < 0) return null;
        SpriteGroup sg = groups[group];
        return sg.frames[frame % sg.frameCount].image;
    }

    // class SpriteBank.SpriteGroup
    class SpriteGroup {
        String name;
        int frameCount;
        SpriteFrame[] frames;

        SpriteGroup() {
            owner = SpriteBank.this;
        }

        final SpriteBank owner;
    }

    // class SpriteBank.SpriteFrame
    class SpriteFrame {
        /**
         * Position of the image's top-left corner relative to the drawing anchor.
         */
        int offsetX, offsetY;
        Sprite image;

        SpriteFrame() {
            owner = SpriteBank.this;
        }

        final SpriteBank owner;
    }
}
