/*
 * Builds a 320-pixel-wide image from 32×32 tiles set out as a grid of 11 columns by 8 rows. The
 * grid is shifted by cropRight columns and cropBottom rows, so the left column and top band show
 * only the far part of their tiles and the right column and bottom band only the near part.
 * renderBase copies opaque color planes using one table entry per slot. blendAll and renderDirect
 * alpha-blend planes using a triple per slot, and renderQueued computes displaced, scaled and
 * blended colors into opBuffer before writing them back. Every pass walks the grid the same way: a
 * partial left slot, nine full slots and a partial right slot, repeated over a partial top band,
 * six full bands and a partial bottom band. All passes share surface, pixelData, tileTable and the
 * two crop values; tileTable and pixelData start null and must be set before any pass runs.
 */
import lorvalio.graphics.PixelBuffer;

/**
 * Only renderQueued and the queue helpers touch opBuffer and opCount; the other passes write
 * straight to the surface.
 */
class SpriteRenderer {

    /**
     * Destination pixels are read and written through surface.drawPixels as rows of 320 ints; one
     * full grid walk covers rows 0 to 223, which is indices 0 to 71679.
     */
    PixelBuffer surface;

    /**
     * Columns the left slot skips from its tile and the right slot shows from its tile; the index
     * arithmetic keeps writes inside a 320-wide row only for values 0 to 32. With 0 the left slot
     * is a full 32 columns and the right slot writes nothing.
     */
    int cropRight;

    /**
     * Rows the top band skips from its tiles (by adding 32 * cropBottom to each source offset) and
     * the bottom band shows from them; it must lie in 0..32, and 0 makes the top band a full 32
     * rows and the bottom band empty.
     */
    int cropBottom;

    /**
     * Entries per grid row in renderBase's one-int-per-slot layout: 11 slots, so grid row r starts
     * at index 11 * r.
     */
    final int tileRowStep = 11;

    /**
     * Slots row + 1 to row + 9 are full tiles; renderBase's loop stops at row + tileSpan, which is
     * the right edge slot.
     */
    final int tileSpan = 10;

    /**
     * Start index of the bottom band: 77 = 7 * 11, so the middle loop runs over rows starting at
     * 11, 22, 33, 44, 55 and 66 before the partial band at 77.
     */
    final int tileRowLimit = 77;

    /**
     * This table is row-major with 11 slots per row. renderBase reads one int per slot (88 entries).
     * The other passes read a triple per slot (264 entries): [0] is the color plane offset in
     * pixelData, [1] is the alpha plane offset and [2] is the third plane offset. In the blend
     * passes, an alpha entry of 0 skips the slot and 1 means opaque with no alpha plane. A third
     * entry of 0 means the slot has no third plane.
     */
    int[] tileTable = null;

    /**
     * Source planes: every offset taken from tileTable, plus the crop adjustment, indexes this
     * array, whether the plane read holds colors, alpha values or third-plane words.
     */
    int[] pixelData = null;

    /**
     * Next free index in opBuffer; the queue helpers advance it by 3 per record plus one per
     * pixel, and renderQueued resets it to 0 before queueing and replays up to it.
     */
    int opCount;

    /**
     * Holds records made of a start index, height * 320, width, then width * height finished
     * colors in row order; 32864 ints hold 32 records of a full 32×32 slot at 1027 ints each (3 +
     * 1024).
     */
    int[] opBuffer = new int[32864];

    /**
     * Two-phase pass for slots that have a third (info) plane. It first walks the grid computing
     * each such pixel's final color into opBuffer while only reading the surface, then copies all
     * records onto the surface. Because writes wait until the walk ends, a displaced read through
     * dx and dy sees the surface as it was before this pass, never a value this pass has just
     * produced.
     */
    final void renderQueued() {
        // Reset before queueing; otherwise records left from an earlier call would be replayed
        // again after the new ones.
        opCount = 0;
        int start = 0;
        // Added after a band row to jump from the right slot's end to the next band's left slot:
        // cell sits at row + 320 - cropRight, and adding cropRight + 31 * 320 lands exactly 32
        // rows below row.
        int rowAdvance = cropRight + 9920;
        int leftWidth = 32 - cropRight;
        // Top-left slot: height 32 - cropBottom and source offset 32 * cropBottom skip the tile's
        // first cropBottom rows, and the Skip variant drops the first cropRight columns of each
        // row, leaving the tile's bottom-right part.
        queueRegionSkip(start, leftWidth, 32 - cropBottom, 0, 32 * cropBottom);
        int dest = start + leftWidth;
        // Slot 0 uses table entries 0..2, so the nine full tiles of the top band use the triples
        // at 3, 6, ..., 27.
        int tile = 3;
        do {
            queueTile(dest, 32 - cropBottom, tile, 32 * cropBottom);
            dest += 32;
            tile += 3;
        } while (tile < 30);
        // The loop exits with tile = 30, the eleventh slot's triple; queueRegion keeps the first
        // cropRight columns of each source row and skips the rest.
        queueRegion(dest, cropRight, 32 - cropBottom, tile, 32 * cropBottom);
        // Moves to the second band: dest is 320 - cropRight here, so row = 320 + (31 - cropBottom)
        // * 320 = (32 - cropBottom) * 320. With cropRight 5 and cropBottom 8 that is 315 + 5 + 23
        // * 320 = 7680, the start of surface row 24.
        int row = dest + (cropRight + (31 - cropBottom) * 32 * 10);
        // Each grid row holds 11 triples (33 entries); the middle bands start at 33, 66, ..., 198
        // (six bands) and use offset 0 because they show whole tile heights.
        int tileRow = 33;
        do {
            int tileIndex = tileRow;
            queueRegionSkip(row, leftWidth, 32, tileIndex, 0);
            tileIndex += 3;
            int cell = row + leftWidth;
            for (; tileIndex < tileRow + 30; tileIndex += 3) {
                queueTile(cell, 32, tileIndex, 0);
                cell += 32;
            }
            queueRegion(cell, cropRight, 32, tileIndex, 0);
            // After the right slot, cell equals row + 320 - cropRight, so this advances row by
            // exactly 32 * 320 = 10240.
            row = cell + rowAdvance;
            tileRow += 33;
        } while (tileRow < 231);
        // Bottom band: entry 231 = 7 * 33 is its left slot; height cropBottom with offset 0 shows
        // each tile's first cropBottom rows, the rows the top band skipped.
        int tileIndex = tileRow;
        queueRegionSkip(row, leftWidth, cropBottom, tileIndex, 0);
        tileIndex += 3;
        int cell = row + leftWidth;
        for (; tileIndex < tileRow + 30; tileIndex += 3) {
            queueTile(cell, cropBottom, tileIndex, 0);
            cell += 32;
        }
        queueRegion(cell, cropRight, cropBottom, tileIndex, 0);

        // Write the queued spans (start, height * 320, width, pixels...) back to the surface
        int opIndex = 0;
        // Records are read back in the order they were queued with one running index, so each
        // header stays aligned with its pixels; a record of height 0 carries no pixels and its row
        // loop does not run.
        while (opIndex < opCount) {
            int regionStart = opBuffer[opIndex++];
            int regionSize = opBuffer[opIndex++];
            int spanWidth = opBuffer[opIndex++];
            // regionSize is already height * 320 and rows are 320 apart, so this visits exactly
            // height rows.
            for (int rowStart = regionStart; rowStart < regionSize + regionStart; rowStart += 320) {
                for (int pixel = rowStart; pixel < rowStart + spanWidth; pixel++) {
                    surface.drawPixels[pixel] = opBuffer[opIndex++];
                }
            }
        }
    }

    /**
     * Copies a full-height (32-row) slot that is width columns wide, reading width values and then
     * skipping 32 - width so the source stays on 32-int tile rows; renderBase uses it for both
     * edge slots of the middle bands.
     */
    private final void copyTileClipped(int start, int width, int offset) {
        int stride = 32 - width;
        // 10240 = 32 rows * 320, so the loop covers exactly 32 surface rows.
        for (int rowStart = start; rowStart < 10240 + start; rowStart += 320) {
            for (int pixel = rowStart; pixel < rowStart + width; pixel++) {
                surface.drawPixels[pixel] = pixelData[offset++];
            }
            offset += stride;
        }
    }

    /**
     * Copies a whole 32×32 tile whose 1024 source ints are contiguous, so offset advances with no
     * per-row skip.
     */
    private final void copyTile(int start, int offset) {
        for (int rowStart = start; rowStart < 10240 + start; rowStart += 320) {
            for (int pixel = rowStart; pixel < rowStart + 32; pixel++) {
                surface.drawPixels[pixel] = pixelData[offset++];
            }
        }
    }

    /**
     * Only the surface is set; tileTable and pixelData stay null and must be assigned before any
     * render method runs.
     */
    SpriteRenderer(PixelBuffer surface) {
        this.surface = surface;
    }

    /**
     * Blends one edge slot whose triple has an alpha entry but no third plane, reading the first
     * width columns of each 32-wide source row; blendAll uses it for the right column. Slots with
     * a third plane are not drawn here.
     */
    private final void blendPlainRegion(int start, int width, int height, int tile, int offset) {
        int alphaOffset = tileTable[tile + 1];
        // An alpha entry of 0 marks an empty slot, so nothing is drawn and the destination keeps
        // its pixels.
        if (alphaOffset == 0) {
            return;
        }
        if (tileTable[tile + 2] != 0) {
            return;
        }
        int mode;
        // Alpha entry 1 means opaque with no plane, so mode 0 copies colors directly; any other
        // value is a plane offset and gets the same crop offset as the colors, so both planes skip
        // the same rows.
        if (alphaOffset == 1) {
            mode = 0;
        } else {
            mode = 1;
            alphaOffset += offset;
        }
        int srcIndex = offset + tileTable[tile];
        // Source rows are 32 ints wide, so after width values the rest of the row is skipped; for
        // the right column width is cropRight and the skip is 32 - cropRight.
        int stride = 32 - width;
        switch (mode) {
            case 0:
            default:
                // Mode 0: the alpha entry was 1, so colors are copied with no plane lookup.
                for (int rowStart = start; rowStart < height * 320 + start; rowStart += 320) {
                    for (int pixel = rowStart; pixel < rowStart + width; pixel++) {
                        surface.drawPixels[pixel] = pixelData[srcIndex++];
                    }
                    srcIndex += stride;
                }
                return;
            case 1:
                // The alpha plane is addressed relative to srcIndex, so advancing that one index
                // walks both planes in step, including the per-row stride.
                int alphaDelta = alphaOffset - srcIndex;
                for (int rowStart = start; rowStart < height * 320 + start; rowStart += 320) {
                    for (int pixel = rowStart; pixel < rowStart + width; pixel++) {
                        int alpha = pixelData[alphaDelta + srcIndex];
                        // Alpha 0 keeps the destination, 255 copies the source, and anything
                        // between blends each channel.
                        switch (alpha) {
                            case 0:
                                break;

                            case 255:
                                surface.drawPixels[pixel] = pixelData[srcIndex];
                                break;

                            default:
                                int srcPixel = pixelData[srcIndex];
                                int srcR = srcPixel & 0xff0000;
                                int srcG = srcPixel & 0xff00;
                                int srcB = srcPixel & 0xff;
                                int dstPixel = surface.drawPixels[pixel];
                                int dstR = dstPixel & 0xff0000;
                                int dstG = dstPixel & 0xff00;
                                int dstB = dstPixel & 0xff;
                                // Per channel: dst + (src - dst) * alpha / 256, masked to the
                                // channel's bits so fraction bits left by the shift don't leak
                                // into the next channel. For green with src 200, dst 100 and alpha
                                // 128: (0x6400 * 128 >> 8) + 0x6400 = 0x9600, which is 150. Blue
                                // needs no mask because its result lies between dst and src.
                                surface.drawPixels[pixel] = ((srcR - dstR) * alpha >> 8) + dstR & 0xff0000 | ((srcG - dstG) * alpha >> 8) + dstG & 0xff00
                                        | ((srcB - dstB) * alpha >> 8) + dstB;
                                break;
                        }
                        srcIndex++;
                    }
                    // Skipping after each row means the slot shows the left part of its tile.
                    srcIndex += stride;
                }
                return;
        }
    }

    /**
     * Blends one edge slot of any non-empty triple, choosing among four modes by whether the alpha
     * entry is 1 and whether a third plane exists. Each row first skips 32 - width source columns,
     * so it shows the right part of the tile; renderDirect uses it for the left column.
     */
    private final void blendFlagsRegion(int start, int width, int height, int tile, int offset) {
        int alphaOffset = tileTable[tile + 1];
        if (alphaOffset == 0) {
            return;
        }
        int flagOffset = tileTable[tile + 2];
        int mode;
        // Mode 2 is third plane with opaque colors, mode 3 is third plane plus alpha plane, mode 0
        // is a plain copy and mode 1 is an alpha plane only; the plane offsets get the crop offset
        // here and the colors below.
        if (flagOffset != 0) {
            flagOffset += offset;
            if (alphaOffset == 1) {
                mode = 2;
            } else {
                mode = 3;
                alphaOffset += offset;
            }
        } else if (alphaOffset == 1) {
            mode = 0;
        } else {
            mode = 1;
            alphaOffset += offset;
        }
        int srcIndex = offset + tileTable[tile];
        int stride = 32 - width;
        switch (mode) {
            case 0:
            default:
                for (int rowStart = start; rowStart < height * 320 + start; rowStart += 320) {
                    // Skipping before copying drops the first stride columns of each source row;
                    // with cropRight 5 the slot is 27 wide and source columns 5..31 are drawn.
                    srcIndex += stride;
                    for (int pixel = rowStart; pixel < rowStart + width; pixel++) {
                        surface.drawPixels[pixel] = pixelData[srcIndex++];
                    }
                }
                return;
            case 1:
                int alphaDelta = alphaOffset - srcIndex;
                for (int rowStart = start; rowStart < height * 320 + start; rowStart += 320) {
                    srcIndex += stride;
                    for (int pixel = rowStart; pixel < rowStart + width; pixel++) {
                        int alpha = pixelData[alphaDelta + srcIndex];
                        switch (alpha) {
                            case 0:
                                break;

                            case 255:
                                surface.drawPixels[pixel] = pixelData[srcIndex];
                                break;

                            default:
                                int srcPixel = pixelData[srcIndex];
                                int srcR = srcPixel & 0xff0000;
                                int srcG = srcPixel & 0xff00;
                                int srcB = srcPixel & 0xff;
                                int dstPixel = surface.drawPixels[pixel];
                                int dstR = dstPixel & 0xff0000;
                                int dstG = dstPixel & 0xff00;
                                int dstB = dstPixel & 0xff;
                                surface.drawPixels[pixel] = ((srcR - dstR) * alpha >> 8) + dstR & 0xff0000 | ((srcG - dstG) * alpha >> 8) + dstG & 0xff00
                                        | ((srcB - dstB) * alpha >> 8) + dstB;
                                break;
                        }
                        srcIndex++;
                    }
                }
                return;
            case 2:
                // Mode 2 takes alpha from the third plane and reaches the color plane through
                // colorDelta, so flagOffset alone indexes both.
                int colorDelta = srcIndex - flagOffset;
                for (int rowStart = start; rowStart < height * 320 + start; rowStart += 320) {
                    flagOffset += stride;
                    for (int pixel = rowStart; pixel < rowStart + width; pixel++) {
                        // Only the low byte counts as alpha; higher bits of that word are ignored.
                        int alpha = pixelData[flagOffset] & 0xff;
                        switch (alpha) {
                            case 0:
                                break;

                            case 255:
                                surface.drawPixels[pixel] = pixelData[colorDelta + flagOffset];
                                break;

                            default:
                                int srcPixel = pixelData[colorDelta + flagOffset];
                                int srcR = srcPixel & 0xff0000;
                                int srcG = srcPixel & 0xff00;
                                int srcB = srcPixel & 0xff;
                                int dstPixel = surface.drawPixels[pixel];
                                int dstR = dstPixel & 0xff0000;
                                int dstG = dstPixel & 0xff00;
                                int dstB = dstPixel & 0xff;
                                surface.drawPixels[pixel] = ((srcR - dstR) * alpha >> 8) + dstR & 0xff0000 | ((srcG - dstG) * alpha >> 8) + dstG & 0xff00
                                        | ((srcB - dstB) * alpha >> 8) + dstB;
                                break;
                        }
                        flagOffset++;
                    }

                }

                return;

            case 3:
                int mixedColorDelta = srcIndex - flagOffset;
                // alphaScale is the distance from the third plane to the alpha plane, so
                // flagOffset reaches all three planes.
                int alphaScale = alphaOffset - flagOffset;
                for (int rowStart = start; rowStart < height * 320 + start; rowStart += 320) {
                    flagOffset += stride;
                    for (int pixel = rowStart; pixel < rowStart + width; pixel++) {
                        // The alpha plane value is scaled by 255 minus the third plane's low byte:
                        // with a low byte of 128 and alpha 200, (127 * 200) >> 8 = 99. A low byte
                        // of 255 gives 0 and leaves the pixel untouched.
                        int alpha = (255 - (pixelData[flagOffset] & 0xff)) * pixelData[alphaScale + flagOffset] >> 8;
                        switch (alpha) {
                            case 0:
                                break;

                            case 255:
                                surface.drawPixels[pixel] = pixelData[mixedColorDelta + flagOffset];
                                break;

                            default:
                                int srcPixel = pixelData[mixedColorDelta + flagOffset];
                                int srcR = srcPixel & 0xff0000;
                                int srcG = srcPixel & 0xff00;
                                int srcB = srcPixel & 0xff;
                                int dstPixel = surface.drawPixels[pixel];
                                int dstR = dstPixel & 0xff0000;
                                int dstG = dstPixel & 0xff00;
                                int dstB = dstPixel & 0xff;
                                surface.drawPixels[pixel] = ((srcR - dstR) * alpha >> 8) + dstR & 0xff0000 | ((srcG - dstG) * alpha >> 8) + dstG & 0xff00
                                        | ((srcB - dstB) * alpha >> 8) + dstB;
                                break;
                        }
                        flagOffset++;
                    }
                }
                return;
        }
    }

    /**
     * Same four-mode choice as blendFlagsRegion for a full 32-column slot, so there is no per-row
     * skip; height still follows the band, 32 - cropBottom at the top and cropBottom at the
     * bottom.
     */
    private final void blendTileFlags(int start, int height, int tile, int offset) {
        int alphaOffset = tileTable[tile + 1];
        if (alphaOffset == 0) {
            return;
        }
        int flagOffset = tileTable[tile + 2];
        int mode;
        if (flagOffset != 0) {
            flagOffset += offset;
            if (alphaOffset == 1) {
                mode = 2;
            } else {
                mode = 3;
                alphaOffset += offset;
            }
        } else if (alphaOffset == 1) {
            mode = 0;
        } else {
            mode = 1;
            alphaOffset += offset;
        }
        int srcIndex = offset + tileTable[tile];
        switch (mode) {
            case 0:
            default:
                for (int rowStart = start; rowStart < height * 320 + start; rowStart += 320) {
                    for (int pixel = rowStart; pixel < rowStart + 32; pixel++) {
                        surface.drawPixels[pixel] = pixelData[srcIndex++];
                    }
                }
                return;
            case 1:
                // Here the alpha index advances and the color sits at a fixed distance from it,
                // the mirror of the region variants; the planes still move together.
                int alphaDelta = srcIndex - alphaOffset;
                for (int rowStart = start; rowStart < height * 320 + start; rowStart += 320) {
                    for (int pixel = rowStart; pixel < rowStart + 32; pixel++) {
                        int alpha = pixelData[alphaOffset];
                        switch (alpha) {
                            case 0:
                                break;

                            case 255:
                                surface.drawPixels[pixel] = pixelData[alphaDelta + alphaOffset];
                                break;

                            default:
                                int srcPixel = pixelData[alphaDelta + alphaOffset];
                                int srcR = srcPixel & 0xff0000;
                                int srcG = srcPixel & 0xff00;
                                int srcB = srcPixel & 0xff;
                                int dstPixel = surface.drawPixels[pixel];
                                int dstR = dstPixel & 0xff0000;
                                int dstG = dstPixel & 0xff00;
                                int dstB = dstPixel & 0xff;
                                surface.drawPixels[pixel] = ((srcR - dstR) * alpha >> 8) + dstR & 0xff0000 | ((srcG - dstG) * alpha >> 8) + dstG & 0xff00
                                        | ((srcB - dstB) * alpha >> 8) + dstB;
                                break;
                        }
                        alphaOffset++;
                    }
                }
                return;
            case 2:
                int colorDelta = srcIndex - flagOffset;
                for (int rowStart = start; rowStart < height * 320 + start; rowStart += 320) {
                    for (int pixel = rowStart; pixel < rowStart + 32; pixel++) {
                        int alpha = pixelData[flagOffset] & 0xff;
                        switch (alpha) {
                            case 0:
                                break;

                            case 255:
                                surface.drawPixels[pixel] = pixelData[colorDelta + flagOffset];
                                break;

                            default:
                                int srcPixel = pixelData[colorDelta + flagOffset];
                                int srcR = srcPixel & 0xff0000;
                                int srcG = srcPixel & 0xff00;
                                int srcB = srcPixel & 0xff;
                                int dstPixel = surface.drawPixels[pixel];
                                int dstR = dstPixel & 0xff0000;
                                int dstG = dstPixel & 0xff00;
                                int dstB = dstPixel & 0xff;
                                surface.drawPixels[pixel] = ((srcR - dstR) * alpha >> 8) + dstR & 0xff0000 | ((srcG - dstG) * alpha >> 8) + dstG & 0xff00
                                        | ((srcB - dstB) * alpha >> 8) + dstB;
                                break;
                        }
                        flagOffset++;
                    }
                }
                return;
            case 3:
                int mixedColorDelta = srcIndex - flagOffset;
                int alphaScale = alphaOffset - flagOffset;
                for (int rowStart = start; rowStart < height * 320 + start; rowStart += 320) {
                    for (int pixel = rowStart; pixel < rowStart + 32; pixel++) {
                        int alpha = (255 - (pixelData[flagOffset] & 0xff)) * pixelData[alphaScale + flagOffset] >> 8;
                        switch (alpha) {
                            case 0:
                                break;

                            case 255:
                                surface.drawPixels[pixel] = pixelData[mixedColorDelta + flagOffset];
                                break;

                            default:
                                int srcPixel = pixelData[mixedColorDelta + flagOffset];
                                int srcR = srcPixel & 0xff0000;
                                int srcG = srcPixel & 0xff00;
                                int srcB = srcPixel & 0xff;
                                int dstPixel = surface.drawPixels[pixel];
                                int dstR = dstPixel & 0xff0000;
                                int dstG = dstPixel & 0xff00;
                                int dstB = dstPixel & 0xff;
                                surface.drawPixels[pixel] = ((srcR - dstR) * alpha >> 8) + dstR & 0xff0000 | ((srcG - dstG) * alpha >> 8) + dstG & 0xff00
                                        | ((srcB - dstB) * alpha >> 8) + dstB;
                                break;
                        }
                        flagOffset++;
                    }

                }
                return;
        }
    }

    /**
     * Copies a width × height rectangle, reading the first width columns of each 32-wide source
     * row; renderBase passes offsets that already include the row and column skips it needs.
     */
    private final void copyRectClipped(int start, int width, int height, int offset) {
        int stride = 32 - width;
        for (int rowStart = start; rowStart < height * 320 + start; rowStart += 320) {
            for (int pixel = rowStart; pixel < rowStart + width; pixel++) {
                surface.drawPixels[pixel] = pixelData[offset++];
            }
            offset += stride;
        }
    }

    /**
     * Alpha-blends every non-empty slot straight onto the surface in grid order, including slots
     * with a third plane, which blendAll does not draw; unlike renderQueued it writes as it goes.
     */
    final void renderDirect() {
        int start = 0;
        int rowAdvance = cropRight + 9920;
        int leftWidth = 32 - cropRight;
        // Left slot: blendFlagsRegion skips cropRight columns before each row, showing the tile's
        // right part, and the 32 * cropBottom offset skips its top rows.
        blendFlagsRegion(start, leftWidth, 32 - cropBottom, 0, 32 * cropBottom);
        int dest = start + leftWidth;
        int tile = 3;
        do {
            blendTileFlags(dest, 32 - cropBottom, tile, 32 * cropBottom);
            dest += 32;
            tile += 3;
        } while (tile < 30);
        // Right slot: blendFlagsRegionSkip reads first and skips after, so it shows the tile's
        // first cropRight columns.
        blendFlagsRegionSkip(dest, cropRight, 32 - cropBottom, tile, 32 * cropBottom);
        int row = dest + (cropRight + (31 - cropBottom) * 32 * 10);
        int tileRow = 33;
        do {
            int tileIndex = tileRow;
            blendFlagsRegion(row, leftWidth, 32, tileIndex, 0);
            tileIndex += 3;
            int cell = row + leftWidth;
            for (; tileIndex < tileRow + 30; tileIndex += 3) {
                blendTileFlags(cell, 32, tileIndex, 0);
                cell += 32;
            }
            blendFlagsRegionSkip(cell, cropRight, 32, tileIndex, 0);
            row = cell + rowAdvance;
            tileRow += 33;
        } while (tileRow < 231);
        int tileIndex = tileRow;
        blendFlagsRegion(row, leftWidth, cropBottom, tileIndex, 0);
        tileIndex += 3;
        int cell = row + leftWidth;
        for (; tileIndex < tileRow + 30; tileIndex += 3) {
            blendTileFlags(cell, cropBottom, tileIndex, 0);
            cell += 32;
        }
        blendFlagsRegionSkip(cell, cropRight, cropBottom, tileIndex, 0);
    }

    /**
     * Queues one edge slot whose triple has a third (info) plane, writing a header and then one
     * final color per pixel from the first width columns of each source row; renderQueued uses it
     * for the right column. A third entry of 0 adds no record.
     */
    private final void queueRegion(int start, int width, int height, int tile, int offset) {
        int infoOffset = tileTable[tile + 2];
        if (infoOffset == 0) {
            return;
        }
        int infoIndex = infoOffset + offset;
        int srcOffset = tileTable[tile] + offset;
        int alphaOffset = tileTable[tile + 1] + offset;
        int stride = 32 - width;
        // The header matches what renderQueued's replay reads: start index, total span height *
        // 320, and row width.
        opBuffer[opCount++] = start;
        opBuffer[opCount++] = height * 320;
        opBuffer[opCount++] = width;
        // The info and alpha planes are reached through fixed deltas from srcOffset, so advancing
        // srcOffset, including the stride, moves all three planes together.
        int infoDelta = infoIndex - srcOffset;
        int alphaDelta = alphaOffset - srcOffset;
        for (int rowStart = start; rowStart < height * 320 + start; rowStart += 320) {
            for (int pixel = rowStart; pixel < rowStart + width; pixel++) {
                int info = pixelData[infoDelta + srcOffset];
                int alphaValue = pixelData[alphaDelta + srcOffset];
                int srcColor = pixelData[srcOffset++];
                // Casting to byte makes dx and dy signed: an info byte of 0xFE gives -2, so a
                // pixel can sample from -128 to 127 columns and rows away.
                byte dx = (byte) (info >> 16 & 0xff);
                byte dy = (byte) (info >> 8 & 0xff);
                int mode = info & 0xff;
                // The displaced sample position is dx columns and dy rows of 320 from the current
                // pixel; with pixel 1000, dx -2 and dy 1 it reads index 1318.
                int pixelIndex = pixel + dx + dy * 320;
                int outColor;
                if (alphaValue != 0) {
                    // A displacement outside 1..71679, the span of the grid's 224 rows, falls back
                    // to the source color; index 0 counts as outside too.
                    if (pixelIndex <= 0 || pixelIndex >= 71680) {
                        outColor = srcColor;
                    } else {
                        // The info low byte selects the color: 0 uses the source color, 255 takes
                        // the displaced surface pixel as is, and other values add a scaled copy of
                        // that pixel to the source.
                        switch (mode) {
                            case 0:
                                outColor = srcColor;
                                break;

                            case 255:
                                outColor = surface.drawPixels[pixelIndex];
                                break;

                            default:
                                int srcR = srcColor & 0xff0000;
                                int srcG = srcColor & 0xff00;
                                int srcB = srcColor & 0xff;
                                int dstPixel = surface.drawPixels[pixelIndex];
                                int dstR = dstPixel & 0xff0000;
                                int dstG = dstPixel & 0xff00;
                                int dstB = dstPixel & 0xff;
                                // Scales each displaced channel by mode / 256; with blue 100 and
                                // mode 128 that gives 50.
                                int scaledR = dstR * mode >> 8;
                                int scaledG = dstG * mode >> 8;
                                int scaledB = dstB * mode >> 8;
                                // Masking drops the bits the shift pushed below each channel so
                                // they don't spill into the next channel's sum.
                                int maskR = scaledR & 0xff0000;
                                int maskG = scaledG & 0xff00;
                                int maskB = scaledB & 0xff;
                                int sumR = maskR + srcR;
                                int sumG = maskG + srcG;
                                int sumB = maskB + srcB;
                                // Each sum is clamped to its channel's range; blue 50 plus source
                                // blue 230 gives 280, which becomes 255.
                                if (sumR < 0) {
                                    sumR = 0;
                                }
                                if (sumG < 0) {
                                    sumG = 0;
                                }
                                if (sumB < 0) {
                                    sumB = 0;
                                }
                                if (sumR > 0xff0000) {
                                    sumR = 0xff0000;
                                }
                                if (sumG > 65280) {
                                    sumG = 65280;
                                }
                                if (sumB > 255) {
                                    sumB = 255;
                                }
                                outColor = sumR | sumG | sumB;
                                break;
                        }
                    }
                    // Fully opaque pixels take outColor directly; otherwise outColor is blended
                    // over the current pixel at this position with the same per-channel rule as
                    // the blend passes.
                    if (alphaValue == 255) {
                        opBuffer[opCount++] = outColor;
                    } else {
                        int srcR = outColor & 0xff0000;
                        int srcG = outColor & 0xff00;
                        int srcB = outColor & 0xff;
                        int dstPixel = surface.drawPixels[pixel];
                        int dstR = dstPixel & 0xff0000;
                        int dstG = dstPixel & 0xff00;
                        int dstB = dstPixel & 0xff;
                        opBuffer[opCount++] = ((srcR - dstR) * alphaValue >> 8) + dstR & 0xff0000 | ((srcG - dstG) * alphaValue >> 8) + dstG & 0xff00
                                | ((srcB - dstB) * alphaValue >> 8) + dstB;
                    }
                } else
                {
                    // Alpha 0 records the current pixel so the record still holds one value per
                    // pixel and the replay writes it back unchanged.
                    opBuffer[opCount++] = surface.drawPixels[pixel];
                }
            }
            // Skipping after the row keeps the first width columns of each 32-wide source row.
            srcOffset += stride;
        }
    }

    /**
     * Copies full 32-column rows for height rows from contiguous source; renderBase uses it for
     * the top and bottom bands, where the offset already skips any leading rows.
     */
    private final void copyStrip(int start, int height, int offset) {
        for (int rowStart = start; rowStart < height * 320 + start; rowStart += 320) {
            for (int pixel = rowStart; pixel < rowStart + 32; pixel++) {
                surface.drawPixels[pixel] = pixelData[offset++];
            }
        }
    }

    /**
     * Same as blendPlainRegion except the per-row skip comes before each row, so the slot shows
     * the right part of its tile; blendAll uses it for the left column.
     */
    private final void blendPlainRegionSkip(int start, int width, int height, int tile, int offset) {
        int alphaOffset = tileTable[tile + 1];
        if (alphaOffset == 0) {
            return;
        }
        if (tileTable[tile + 2] != 0) {
            return;
        }
        int mode;
        if (alphaOffset == 1) {
            mode = 0;
        } else {
            mode = 1;
            alphaOffset += offset;
        }
        int srcIndex = offset + tileTable[tile];
        int stride = 32 - width;
        switch (mode) {
            case 0:
            default:
                for (int rowStart = start; rowStart < height * 320 + start; rowStart += 320) {
                    // With cropRight 5 and width 27, five source columns are passed over before
                    // each row's 27 are drawn.
                    srcIndex += stride;
                    for (int pixel = rowStart; pixel < rowStart + width; pixel++) {
                        surface.drawPixels[pixel] = pixelData[srcIndex++];
                    }
                }
                return;
            case 1:
                int alphaDelta = alphaOffset - srcIndex;
                for (int rowStart = start; rowStart < height * 320 + start; rowStart += 320) {
                    srcIndex += stride;
                    for (int pixel = rowStart; pixel < rowStart + width; pixel++) {
                        int alpha = pixelData[alphaDelta + srcIndex];
                        switch (alpha) {
                            case 0:
                                break;

                            case 255:
                                surface.drawPixels[pixel] = pixelData[srcIndex];
                                break;

                            default:
                                int srcPixel = pixelData[srcIndex];
                                int srcR = srcPixel & 0xff0000;
                                int srcG = srcPixel & 0xff00;
                                int srcB = srcPixel & 0xff;
                                int dstPixel = surface.drawPixels[pixel];
                                int dstR = dstPixel & 0xff0000;
                                int dstG = dstPixel & 0xff00;
                                int dstB = dstPixel & 0xff;
                                surface.drawPixels[pixel] = ((srcR - dstR) * alpha >> 8) + dstR & 0xff0000 | ((srcG - dstG) * alpha >> 8) + dstG & 0xff00
                                        | ((srcB - dstB) * alpha >> 8) + dstB;
                                break;
                        }
                        srcIndex++;
                    }
                }
                return;
        }
    }

    /**
     * Blends a full 32-column slot that has an alpha entry but no third plane; source rows are
     * contiguous, so no stride is applied.
     */
    private final void blendPlainTile(int start, int height, int tile, int offset) {
        int alphaOffset = tileTable[tile + 1];
        if (alphaOffset == 0) {
            return;
        }
        if (tileTable[tile + 2] != 0) {
            return;
        }
        int mode;
        if (alphaOffset == 1) {
            mode = 0;
        } else {
            mode = 1;
            alphaOffset += offset;
        }
        int srcIndex = offset + tileTable[tile];
        switch (mode) {
            case 0:
            default:
                for (int rowStart = start; rowStart < height * 320 + start; rowStart += 320) {
                    for (int pixel = rowStart; pixel < rowStart + 32; pixel++) {
                        surface.drawPixels[pixel] = pixelData[srcIndex++];
                    }
                }
                return;
            case 1:
                int alphaDelta = srcIndex - alphaOffset;
                for (int rowStart = start; rowStart < height * 320 + start; rowStart += 320) {
                    for (int pixel = rowStart; pixel < rowStart + 32; pixel++) {
                        int alpha = pixelData[alphaOffset];
                        switch (alpha) {
                            case 0:
                                break;

                            case 255:
                                surface.drawPixels[pixel] = pixelData[alphaDelta + alphaOffset];
                                break;

                            default:
                                int srcPixel = pixelData[alphaDelta + alphaOffset];
                                int srcR = srcPixel & 0xff0000;
                                int srcG = srcPixel & 0xff00;
                                int srcB = srcPixel & 0xff;
                                int dstPixel = surface.drawPixels[pixel];
                                int dstR = dstPixel & 0xff0000;
                                int dstG = dstPixel & 0xff00;
                                int dstB = dstPixel & 0xff;
                                surface.drawPixels[pixel] = ((srcR - dstR) * alpha >> 8) + dstR & 0xff0000 | ((srcG - dstG) * alpha >> 8) + dstG & 0xff00
                                        | ((srcB - dstB) * alpha >> 8) + dstB;
                                break;
                        }
                        alphaOffset++;
                    }
                }
                return;
        }
    }

    /**
     * Same four modes as blendFlagsRegion, but each row's skip comes after its width values, so
     * the slot shows its tile's first cropRight columns; renderDirect uses it for the right
     * column.
     */
    private final void blendFlagsRegionSkip(int start, int width, int height, int tile, int offset) {
        int alphaOffset = tileTable[tile + 1];
        if (alphaOffset == 0) {
            return;
        }
        int flagOffset = tileTable[tile + 2];
        int mode;
        if (flagOffset != 0) {
            flagOffset += offset;
            if (alphaOffset == 1) {
                mode = 2;
            } else {
                mode = 3;
                alphaOffset += offset;
            }
        } else if (alphaOffset == 1) {
            mode = 0;
        } else {
            mode = 1;
            alphaOffset += offset;
        }
        int srcIndex = offset + tileTable[tile];
        int stride = 32 - width;
        switch (mode) {
            case 0:
            default:
                for (int rowStart = start; rowStart < height * 320 + start; rowStart += 320) {
                    for (int pixel = rowStart; pixel < rowStart + width; pixel++) {
                        surface.drawPixels[pixel] = pixelData[srcIndex++];
                    }
                    srcIndex += stride;
                }
                return;
            case 1:
                int alphaDelta = alphaOffset - srcIndex;
                for (int rowStart = start; rowStart < height * 320 + start; rowStart += 320) {
                    for (int pixel = rowStart; pixel < rowStart + width; pixel++) {
                        int alpha = pixelData[alphaDelta + srcIndex];
                        switch (alpha) {
                            case 0:
                                break;

                            case 255:
                                surface.drawPixels[pixel] = pixelData[srcIndex];
                                break;

                            default:
                                int srcPixel = pixelData[srcIndex];
                                int srcR = srcPixel & 0xff0000;
                                int srcG = srcPixel & 0xff00;
                                int srcB = srcPixel & 0xff;
                                int dstPixel = surface.drawPixels[pixel];
                                int dstR = dstPixel & 0xff0000;
                                int dstG = dstPixel & 0xff00;
                                int dstB = dstPixel & 0xff;
                                surface.drawPixels[pixel] = ((srcR - dstR) * alpha >> 8) + dstR & 0xff0000 | ((srcG - dstG) * alpha >> 8) + dstG & 0xff00
                                        | ((srcB - dstB) * alpha >> 8) + dstB;
                                break;
                        }
                        srcIndex++;
                    }
                    srcIndex += stride;
                }
                return;
            case 2:
                int colorDelta = srcIndex - flagOffset;
                for (int rowStart = start; rowStart < height * 320 + start; rowStart += 320) {
                    for (int pixel = rowStart; pixel < rowStart + width; pixel++) {
                        int alpha = pixelData[flagOffset] & 0xff;
                        switch (alpha) {
                            case 0:
                                break;

                            case 255:
                                surface.drawPixels[pixel] = pixelData[colorDelta + flagOffset];
                                break;

                            default:
                                int srcPixel = pixelData[colorDelta + flagOffset];
                                int srcR = srcPixel & 0xff0000;
                                int srcG = srcPixel & 0xff00;
                                int srcB = srcPixel & 0xff;
                                int dstPixel = surface.drawPixels[pixel];
                                int dstR = dstPixel & 0xff0000;
                                int dstG = dstPixel & 0xff00;
                                int dstB = dstPixel & 0xff;
                                surface.drawPixels[pixel] = ((srcR - dstR) * alpha >> 8) + dstR & 0xff0000 | ((srcG - dstG) * alpha >> 8) + dstG & 0xff00
                                        | ((srcB - dstB) * alpha >> 8) + dstB;
                                break;
                        }
                        flagOffset++;
                    }

                    // The skip follows the row here, while in blendFlagsRegion it comes before it.
                    flagOffset += stride;
                }

                return;

            case 3:
                int mixedColorDelta = srcIndex - flagOffset;
                int alphaScale = alphaOffset - flagOffset;
                for (int rowStart = start; rowStart < height * 320 + start; rowStart += 320) {
                    for (int pixel = rowStart; pixel < rowStart + width; pixel++) {
                        int alpha = (255 - (pixelData[flagOffset] & 0xff)) * pixelData[alphaScale + flagOffset] >> 8;
                        switch (alpha) {
                            case 0:
                                break;

                            case 255:
                                surface.drawPixels[pixel] = pixelData[mixedColorDelta + flagOffset];
                                break;

                            default:
                                int srcPixel = pixelData[mixedColorDelta + flagOffset];
                                int srcR = srcPixel & 0xff0000;
                                int srcG = srcPixel & 0xff00;
                                int srcB = srcPixel & 0xff;
                                int dstPixel = surface.drawPixels[pixel];
                                int dstR = dstPixel & 0xff0000;
                                int dstG = dstPixel & 0xff00;
                                int dstB = dstPixel & 0xff;
                                surface.drawPixels[pixel] = ((srcR - dstR) * alpha >> 8) + dstR & 0xff0000 | ((srcG - dstG) * alpha >> 8) + dstG & 0xff00
                                        | ((srcB - dstB) * alpha >> 8) + dstB;
                                break;
                        }
                        flagOffset++;
                    }

                    flagOffset += stride;
                }
                return;
        }
    }

    /**
     * Copies every slot's color plane opaquely, reading one table entry per slot with its two low
     * bits cleared as the offset into pixelData. It walks the same grid as the other passes but
     * folds the row and column skips into each offset instead of passing them separately.
     */
    final void renderBase() {
        int start = 0;
        int rowAdvance = cropRight + 9920;
        int leftWidth = 32 - cropRight;
        int tileIndex = 0;
        // Top-left: the offset skips cropBottom rows (32 * cropBottom) and cropRight columns, and
        // copyRectClipped then skips cropRight columns at the end of each row to reach the same
        // column on the next. Masking with 0xfffffffc turns an entry of 1027 into 1024.
        copyRectClipped(start, leftWidth, 32 - cropBottom, (tileTable[tileIndex++] & 0xfffffffc) + 32 * cropBottom + cropRight);
        int cell = start + leftWidth;
        for (; tileIndex < tileSpan; tileIndex++) {
            // Top band full tiles need only the row skip, and copyStrip copies whole 32-wide rows.
            copyStrip(cell, 32 - cropBottom, (tileTable[tileIndex] & 0xfffffffc) + 32 * cropBottom);
            cell += 32;
        }
        // Top-right: no column skip, so the first cropRight columns of each remaining row are
        // taken.
        copyRectClipped(cell, cropRight, 32 - cropBottom, (tileTable[tileIndex] & 0xfffffffc) + 32 * cropBottom);
        // Same band step as the blend passes: cell is 320 - cropRight here, so row becomes (32 -
        // cropBottom) * 320.
        int row = cell + (cropRight + (31 - cropBottom) * 32 * 10);
        int tileRow = tileRowStep;
        do {
            int tileIdx = tileRow;
            // Middle bands have full height, so the left slot only skips cropRight columns and
            // copyTileClipped copies all 32 rows at width leftWidth.
            copyTileClipped(row, leftWidth, (tileTable[tileIdx++] & 0xfffffffc) + cropRight);
            int cellPos = row + leftWidth;
            for (; tileIdx < tileRow + tileSpan; tileIdx++) {
                copyTile(cellPos, tileTable[tileIdx] & 0xfffffffc);
                cellPos += 32;
            }
            // The right slot starts at column 0 and keeps the first cropRight columns.
            copyTileClipped(cellPos, cropRight, tileTable[tileIdx] & 0xfffffffc);
            row = cellPos + rowAdvance;
            tileRow += tileRowStep;
        } while (tileRow < tileRowLimit);
        int tileIdx = tileRow;
        // Bottom band at index 77: the offset has no 32 * cropBottom term, so the first cropBottom
        // rows of each tile appear; the left slot still skips cropRight columns.
        copyRectClipped(row, leftWidth, cropBottom, (tileTable[tileIdx++] & 0xfffffffc) + cropRight);
        int cellPos = row + leftWidth;
        for (; tileIdx < tileRow + tileSpan; tileIdx++) {
            copyStrip(cellPos, cropBottom, tileTable[tileIdx] & 0xfffffffc);
            cellPos += 32;
        }
        copyRectClipped(cellPos, cropRight, cropBottom, tileTable[tileIdx] & 0xfffffffc);
    }

    /**
     * Alpha-blends the color plane of each slot that has an alpha entry and no third plane onto
     * the surface, in the same grid order as the other passes; slots with a third plane are left
     * as they are.
     */
    final void blendAll() {
        int start = 0;
        int rowAdvance = cropRight + 9920;
        int leftWidth = 32 - cropRight;
        // The left slot uses the Skip variant, so the first cropRight source columns are dropped
        // and the tile's right part fills the leftWidth columns.
        blendPlainRegionSkip(start, leftWidth, 32 - cropBottom, 0, 32 * cropBottom);
        int dest = start + leftWidth;
        int tile = 3;
        do {
            blendPlainTile(dest, 32 - cropBottom, tile, 32 * cropBottom);
            dest += 32;
            tile += 3;
        } while (tile < 30);
        // The right slot reads the first cropRight columns of each row.
        blendPlainRegion(dest, cropRight, 32 - cropBottom, tile, 32 * cropBottom);
        int row = dest + (cropRight + (31 - cropBottom) * 32 * 10);
        int tileRow = 33;
        do {
            int tileIndex = tileRow;
            blendPlainRegionSkip(row, leftWidth, 32, tileIndex, 0);
            tileIndex += 3;
            int cell = row + leftWidth;
            for (; tileIndex < tileRow + 30; tileIndex += 3) {
                blendPlainTile(cell, 32, tileIndex, 0);
                cell += 32;
            }
            blendPlainRegion(cell, cropRight, 32, tileIndex, 0);
            row = cell + rowAdvance;
            tileRow += 33;
        } while (tileRow < 231);
        int tileIndex = tileRow;
        blendPlainRegionSkip(row, leftWidth, cropBottom, tileIndex, 0);
        tileIndex += 3;
        int cell = row + leftWidth;
        for (; tileIndex < tileRow + 30; tileIndex += 3) {
            blendPlainTile(cell, cropBottom, tileIndex, 0);
            cell += 32;
        }
        blendPlainRegion(cell, cropRight, cropBottom, tileIndex, 0);
    }

    /**
     * Same as queueRegion except the per-row skip comes before each row, so the record holds the
     * tile's right part; renderQueued uses it for the left column.
     */
    private final void queueRegionSkip(int start, int width, int height, int tile, int offset) {
        int infoOffset = tileTable[tile + 2];
        if (infoOffset == 0) {
            return;
        }
        int infoIndex = infoOffset + offset;
        int srcOffset = tileTable[tile] + offset;
        int alphaOffset = tileTable[tile + 1] + offset;
        int stride = 32 - width;
        opBuffer[opCount++] = start;
        opBuffer[opCount++] = height * 320;
        opBuffer[opCount++] = width;
        int infoDelta = infoIndex - srcOffset;
        int alphaDelta = alphaOffset - srcOffset;
        for (int rowStart = start; rowStart < height * 320 + start; rowStart += 320) {
            // Adding stride before the row drops the first 32 - width columns; the info and alpha
            // planes, kept as deltas from srcOffset, skip the same columns.
            srcOffset += stride;
            for (int pixel = rowStart; pixel < rowStart + width; pixel++) {
                int info = pixelData[infoDelta + srcOffset];
                int alphaValue = pixelData[alphaDelta + srcOffset];
                int srcColor = pixelData[srcOffset++];
                byte dx = (byte) (info >> 16 & 0xff);
                byte dy = (byte) (info >> 8 & 0xff);
                int mode = info & 0xff;
                int pixelIndex = pixel + dx + dy * 320;
                int outColor;
                if (alphaValue != 0) {
                    if (pixelIndex <= 0 || pixelIndex >= 71680) {
                        outColor = srcColor;
                    } else {
                        switch (mode) {
                            case 0:
                                outColor = srcColor;
                                break;

                            case 255:
                                outColor = surface.drawPixels[pixelIndex];
                                break;

                            default:
                                int srcR = srcColor & 0xff0000;
                                int srcG = srcColor & 0xff00;
                                int srcB = srcColor & 0xff;
                                int dstPixel = surface.drawPixels[pixelIndex];
                                int dstR = dstPixel & 0xff0000;
                                int dstG = dstPixel & 0xff00;
                                int dstB = dstPixel & 0xff;
                                int scaledR = dstR * mode >> 8;
                                int scaledG = dstG * mode >> 8;
                                int scaledB = dstB * mode >> 8;
                                int maskR = scaledR & 0xff0000;
                                int maskG = scaledG & 0xff00;
                                int maskB = scaledB & 0xff;
                                int sumR = maskR + srcR;
                                int sumG = maskG + srcG;
                                int sumB = maskB + srcB;
                                if (sumR < 0) {
                                    sumR = 0;
                                }
                                if (sumG < 0) {
                                    sumG = 0;
                                }
                                if (sumB < 0) {
                                    sumB = 0;
                                }
                                if (sumR > 0xff0000) {
                                    sumR = 0xff0000;
                                }
                                if (sumG > 65280) {
                                    sumG = 65280;
                                }
                                if (sumB > 255) {
                                    sumB = 255;
                                }
                                outColor = sumR | sumG | sumB;
                                break;
                        }
                    }
                    if (alphaValue == 255) {
                        opBuffer[opCount++] = outColor;
                    } else {
                        int srcR = outColor & 0xff0000;
                        int srcG = outColor & 0xff00;
                        int srcB = outColor & 0xff;
                        int dstPixel = surface.drawPixels[pixel];
                        int dstR = dstPixel & 0xff0000;
                        int dstG = dstPixel & 0xff00;
                        int dstB = dstPixel & 0xff;
                        opBuffer[opCount++] = ((srcR - dstR) * alphaValue >> 8) + dstR & 0xff0000 | ((srcG - dstG) * alphaValue >> 8) + dstG & 0xff00
                                | ((srcB - dstB) * alphaValue >> 8) + dstB;
                    }
                } else
                {
                    opBuffer[opCount++] = surface.drawPixels[pixel];
                }
            }
        }
    }

    /**
     * Queues a full 32-column slot that has a third plane; source rows are contiguous, so the
     * three planes advance through their own indices with no stride.
     */
    private final void queueTile(int start, int height, int tile, int offset) {
        int infoOffset = tileTable[tile + 2];
        if (infoOffset == 0) {
            return;
        }
        int infoIndex = infoOffset + offset;
        int srcOffset = tileTable[tile] + offset;
        int alphaOffset = tileTable[tile + 1] + offset;
        opBuffer[opCount++] = start;
        opBuffer[opCount++] = height * 320;
        opBuffer[opCount++] = 32;
        for (int rowStart = start; rowStart < height * 320 + start; rowStart += 320) {
            for (int pixel = rowStart; pixel < rowStart + 32; pixel++) {
                // Each plane keeps its own index here instead of a delta; all three advance by one
                // per pixel, so they stay aligned.
                int info = pixelData[infoIndex++];
                int srcColor = pixelData[srcOffset++];
                int alphaValue = pixelData[alphaOffset++];
                byte dx = (byte) (info >> 16 & 0xff);
                byte dy = (byte) (info >> 8 & 0xff);
                int mode = info & 0xff;
                int pixelIndex = pixel + dx + dy * 320;
                int outColor;
                if (alphaValue != 0) {
                    if (pixelIndex <= 0 || pixelIndex >= 71680) {
                        outColor = srcColor;
                    } else {
                        switch (mode) {
                            case 0:
                                outColor = srcColor;
                                break;

                            case 255:
                                outColor = surface.drawPixels[pixelIndex];
                                break;

                            default:
                                int srcR = srcColor & 0xff0000;
                                int srcG = srcColor & 0xff00;
                                int srcB = srcColor & 0xff;
                                int dstPixel = surface.drawPixels[pixelIndex];
                                int dstR = dstPixel & 0xff0000;
                                int dstG = dstPixel & 0xff00;
                                int dstB = dstPixel & 0xff;
                                int scaledR = dstR * mode >> 8;
                                int scaledG = dstG * mode >> 8;
                                int scaledB = dstB * mode >> 8;
                                int maskR = scaledR & 0xff0000;
                                int maskG = scaledG & 0xff00;
                                int maskB = scaledB & 0xff;
                                int sumR = maskR + srcR;
                                int sumG = maskG + srcG;
                                int sumB = maskB + srcB;
                                // The clamp uses else-if, which gives the same result as the
                                // separate checks in the region variants.
                                if (sumR < 0) {
                                    sumR = 0;
                                } else if (sumR > 0xff0000) {
                                    sumR = 0xff0000;
                                }
                                if (sumG < 0) {
                                    sumG = 0;
                                } else if (sumG > 65280) {
                                    sumG = 65280;
                                }
                                if (sumB < 0) {
                                    sumB = 0;
                                } else if (sumB > 255) {
                                    sumB = 255;
                                }
                                outColor = sumR | sumG | sumB;
                                break;
                        }
                    }
                    if (alphaValue == 255) {
                        opBuffer[opCount++] = outColor;
                    } else {
                        int srcR = outColor & 0xff0000;
                        int srcG = outColor & 0xff00;
                        int srcB = outColor & 0xff;
                        int dstPixel = surface.drawPixels[pixel];
                        int dstR = dstPixel & 0xff0000;
                        int dstG = dstPixel & 0xff00;
                        int dstB = dstPixel & 0xff;
                        opBuffer[opCount++] = ((srcR - dstR) * alphaValue >> 8) + dstR & 0xff0000 | ((srcG - dstG) * alphaValue >> 8) + dstG & 0xff00
                                | ((srcB - dstB) * alphaValue >> 8) + dstB;
                    }
                } else
                {
                    opBuffer[opCount++] = surface.drawPixels[pixel];
                }
            }
        }
    }
}
