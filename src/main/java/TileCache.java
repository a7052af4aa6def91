/**
 * Keeps decoded 32x32 tiles in a fixed pool of slots within one int array, shared by reference
 * count. The first acquire of a tile pops a slot from a free stack and copies the tile in, and the
 * last release pushes the slot back. Regions of 11x8 tiles are pinned by loadRegion or
 * loadRegionWithFlags, which record the new position as pending. The matching unpin method
 * releases the tiles at the old position and makes the pending one current. animateTiles rewrites
 * loaded slots in place as frames change.
 */
class TileCache {
   private int slotCount;
   /**
    * A slot value is an offset into this array, a multiple of 1024, and each slot holds 32 rows of
    * 32 entries.
    */
   public int[] pixels;
   private SpriteSheetLoader tileSet;
   /**
    * slotOf and refCount are indexed by tile number; slotOf is meaningful only while the tile's
    * count is above 0.
    */
   private int[] slotOf;
   private int[] refCount;
   private int freeCount;
   /**
    * Stack of free slot offsets; its first freeCount entries are free.
    */
   private int[] freeList;
   final int screenWidth = 320;
   final int screenHeight = 224;
   int[] regionX;
   int[] regionY;
   int[] nextRegionX;
   int[] nextRegionY;
   /**
    * Per-region slot offsets in visit order, one per tile, or three per tile from
    * loadRegionWithFlags; a row's 264 entries fit 11*8 tiles at three each.
    */
   public int[][] regionSlots;

   public int getFreeCount() {
      return this.freeCount;
   }

   void unpinRegion(int layer, int region) {
      if (this.regionX[region] != -1) {
         for(int y = this.regionY[region]; y < this.regionY[region] + 8; ++y) {
            for(int x = this.regionX[region]; x < this.regionX[region] + 11; ++x) {
               SpriteSheetLoader.Rgb cell = this.tileSet.sampleColor(layer, x, y);
               this.releaseTile(cell.red);
            }
         }
      }

      // Run after loading the same region's new position: tiles present at both positions then
      // keep a count above 0 and are not copied again. A regionX of -1 means nothing was pinned
      // yet.
      this.regionX[region] = this.nextRegionX[region];
      this.regionY[region] = this.nextRegionY[region];
   }

   void unpinRegionLayers(int layer, int region) {
      if (this.regionX[region] != -1) {
         for(int y = this.regionY[region]; y < this.regionY[region] + 8; ++y) {
            for(int x = this.regionX[region]; x < this.regionX[region] + 11; ++x) {
               SpriteSheetLoader.Rgb cell = this.tileSet.sampleColor(layer, x, y);
               // Releases exactly what loadRegionWithFlags acquired for the same green value,
               // keeping counts balanced.
               switch(cell.green) {
               case 0:
                  break;
               case 1:
                  this.releaseTile(cell.red);
                  break;
               default:
                  this.releaseTile(cell.red);
                  this.releaseTile(cell.green);
                  if (cell.blue != 0) {
                     this.releaseTile(cell.blue);
                  }
               }
            }
         }
      }

      this.regionX[region] = this.nextRegionX[region];
      this.regionY[region] = this.nextRegionY[region];
   }

   public TileCache(SpriteSheetLoader tileSet, int width, int height) {
      this.regionX = new int[16];
      this.regionY = new int[16];
      this.nextRegionX = new int[16];
      this.nextRegionY = new int[16];
      this.regionSlots = new int[5][264];
      this.tileSet = tileSet;
      // One slot per 32x32 tile over the area plus a 32-pixel margin, tripled; 320x224 gives
      // 352*256/1024 = 88, then 264 slots.
      this.slotCount = (width + 32) * (height + 32) >> 10;
      this.slotCount *= 3;
      this.pixels = new int[this.slotCount << 10];
      this.slotOf = new int[tileSet.cellCount];
      this.refCount = new int[tileSet.cellCount];
      this.freeList = new int[this.slotCount];
      this.reset();
   }

   public int acquireTile(int tile) {
      ++this.refCount[tile];
      int slot;
      // On the first reference the tile has no slot, so one is popped from the free stack and
      // filled; this needs freeCount above 0.
      if (this.refCount[tile] != 1) {
         slot = this.slotOf[tile];
      } else {
         --this.freeCount;
         slot = this.freeList[this.freeCount];
         this.slotOf[tile] = slot;
         this.loadTileInts(slot, tile);
      }

      return slot;
   }

   public int acquireTileByte(int tile) {
      ++this.refCount[tile];
      int slot;
      if (this.refCount[tile] != 1) {
         slot = this.slotOf[tile];
      } else {
         --this.freeCount;
         slot = this.freeList[this.freeCount];
         this.slotOf[tile] = slot;
         this.loadTileBytes(slot, tile);
      }

      return slot;
   }

   public void releaseTile(int tile) {
      --this.refCount[tile];
      // The slot returns to the free stack when the last reference goes; its pixels are left as
      // they are.
      if (this.refCount[tile] == 0) {
         this.freeList[this.freeCount] = this.slotOf[tile];
         ++this.freeCount;
      }
   }

   void animateTiles() {
      long now = System.currentTimeMillis();

      for(int i = 0; i < this.tileSet.animCount; ++i) {
         SpriteSheetLoader.AnimSequence anim = this.tileSet.anims[i];
         // At 10 frames per second the frame changes every 100 ms and wraps at
         // sequenceLength.
         int frame = (int)(now * anim.framesPerSecond / 1000.0D % anim.sequenceLength);
         if (anim.currentFrame != frame) {
            anim.currentFrame = (short)frame;

            // The first frameArea entries name the tiles whose slots are overwritten; entry
            // frame*frameArea+cell names the tile copied in for this frame.
            for(int cell = 0; cell < anim.frameArea; ++cell) {
               // upper 16 bits name the overlay tile, lower 16 bits the base tile
               int tiles = anim.frameCells[cell];
               int overlay = tiles >> 16 & 65535;
               int base = tiles & 65535;
               if (overlay > 1) {
                  if (this.refCount[overlay] != 0) {
                     int next = anim.frameCells[frame * anim.frameArea + cell] >> 16 & 65535;
                     this.loadTileBytes(this.slotOf[overlay], next);
                  } else {
                     // An unloaded tile sets currentFrame to -1, which never equals a computed
                     // frame, so the next call tries again.
                     anim.currentFrame = -1;
                  }
               }

               if (this.refCount[base] != 0) {
                  int next = anim.frameCells[frame * anim.frameArea + cell] & 65535;
                  this.loadTileInts(this.slotOf[base], next);
               } else {
                  anim.currentFrame = -1;
               }
            }
         }
      }

   }

   void loadRegion(int layer, int region, int left, int top) {
      this.nextRegionX[region] = left;
      this.nextRegionY[region] = top;
      int index = 0;
      int[] slots = this.regionSlots[region];

      for(int y = top; y < top + 8; ++y) {
         for(int x = left; x < left + 11; ++x) {
            SpriteSheetLoader.Rgb cell = this.tileSet.sampleColor(layer, x, y);
            slots[index++] = this.acquireTile(cell.red);
         }
      }

   }

   void loadTileInts(int slot, int tile) {
      int block = tile << 4;

      // Source tiles are 16 blocks of 8x8 pixels found through blockLookup, placed 4 across and 4
      // down, so block 5 lands at slot+256+8.
      for(int row = slot; row < slot + 1024; row += 256) {
         for(int column = row; column < row + 32; column += 8) {
            int source = this.tileSet.blockLookup[block++] << 6;

            for(int line = column; line < column + 256; line += 32) {
               for(int target = line; target < line + 8; ++target) {
                  this.pixels[target] = this.tileSet.tilePixels[source++];
               }
            }
         }
      }

   }

   public void reset() {
      int i = 0;

      while(i < this.tileSet.cellCount) {
         this.refCount[i] = 0;
         this.slotOf[i] = 0;
         ++i;
      }

      this.freeCount = this.slotCount;

      for(i = 0; i < this.freeCount; ++i) {
         // Every slot starts free, stored as its offset i*1024.
         this.freeList[i] = i << 10;
      }

      i = 0;

      do {
         // -1 marks a region with nothing pinned, so the first unpin releases nothing.
         this.regionX[i] = -1;
         this.regionY[i] = -1;
         this.nextRegionX[i] = -1;
         this.nextRegionY[i] = -1;
      } while(++i < 16);

   }

   void loadTileBytes(int slot, int tile) {
      int block = tile << 4;

      for(int row = slot; row < slot + 1024; row += 256) {
         for(int column = row; column < row + 32; column += 8) {
            int source = this.tileSet.blockLookup[block++] << 6;

            for(int line = column; line < column + 256; line += 32) {
               for(int target = line; target < line + 8; ++target) {
                  // Keeps only the low 8 bits, so each entry is 0 to 255.
                  this.pixels[target] = this.tileSet.tilePixels[source++] & 255;
               }
            }
         }
      }

   }

   void loadRegionWithFlags(int layer, int region, int left, int top) {
      this.nextRegionX[region] = left;
      this.nextRegionY[region] = top;
      int index = 0;
      int[] slots = this.regionSlots[region];

      for(int y = top; y < top + 8; ++y) {
         for(int x = left; x < left + 11; ++x) {
            SpriteSheetLoader.Rgb cell = this.tileSet.sampleColor(layer, x, y);
            // Three entries per tile: green 0 stores zeros, 1 stores the red tile plus the value
            // 1, and any other value stores red, green and, if nonzero, blue tiles, with 0 in
            // unused places.
            switch(cell.green) {
            case 0:
               slots[index++] = 0;
               slots[index++] = 0;
               slots[index++] = 0;
               break;
            case 1:
               slots[index++] = this.acquireTile(cell.red);
               slots[index++] = 1;
               slots[index++] = 0;
               break;
            default:
               slots[index++] = this.acquireTile(cell.red);
               slots[index++] = this.acquireTileByte(cell.green);
               if (cell.blue != 0) {
                  slots[index++] = this.acquireTile(cell.blue);
               } else {
                  slots[index++] = 0;
               }
            }
         }
      }

   }
}
