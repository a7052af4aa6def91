/*
 * Keeps a sparse per-pixel light map and uses it to darken a rendered frame. Storage has three
 * levels: a block covers 256x256 pixels and holds 64 cells of 32x32 pixels, and each cell is a
 * 1024-byte row-major array. addLight or setLight allocates blocks and cells on their first write.
 * fadeLight lowers every stored value and frees cells and blocks that have gone fully dark.
 * darkenFrame walks the blocks visible at a scroll position and subtracts each stored value from
 * the canvas pixel beneath it.
 */
import ui.graphics.PixelCanvas;

public class LightMap {
   /**
    * Indexed by block (map row times blocksWide plus column), then by cell (8 per row), then by
    * pixel within the cell; a null at either of the first two levels means all zero.
    */
   byte[][][] lightValues;
   int blocksWide;
   int blocksHigh;

   void darkenFrame(PixelCanvas canvas, int scrollX, int scrollY) {
      int[] pixels = canvas.getPixels();
      int width = canvas.getWidth();
      int height = canvas.getHeight();
      // Block under the top-left of the view: scrollX 600, scrollY 300 and blocksWide 4 give block
      // 6, drawn starting at x -88, y -44.
      int block = (scrollY >> 8) * this.blocksWide + (scrollX >> 8);
      int rowStart = block;

      // blocks are 256x256 pixels, split into 8x8 cells of 32x32 pixels
      for(int blockY = -(scrollY & 255); blockY < height; blockY += 256) {
         for(int blockX = -(scrollX & 255); blockX < width; blockX += 256) {
            if (this.lightValues[block] != null) {
               byte[][] cells = this.lightValues[block];
               int cell = 0;

               for(int cellY = blockY; cellY < blockY + 256; cellY += 32) {
                  if (cellY >= -31) {
                     if (cellY >= height) {
                        break;
                     }

                     for(int cellX = blockX; cellX < blockX + 256; cellX += 32) {
                        // Cells ending left of the canvas are skipped, but the cell counter still
                        // advances.
                        if (cellX < -31) {
                           ++cell;
                        } else {
                           if (cells[cell] != null) {
                              byte[] light = cells[cell];
                              int index = 0;

                              for(int y = cellY; y < cellY + 32; ++y) {
                                 if (y >= 0) {
                                    if (y >= height) {
                                       break;
                                    }

                                    for(int x = cellX; x < cellX + 32; ++x) {
                                       if (x < 0) {
                                          ++index;
                                       } else {
                                          if (x >= width) {
                                             // Skips the rest of this pixel row so index lands on
                                             // the next row; with cellX 300 and width 320, 20
                                             // bytes were read and 12 are skipped.
                                             index += 32 - (x - cellX);
                                             break;
                                          }

                                          byte value = light[index++];
                                          if (value != 0) {
                                             int amount = value & 255;
                                             int offset = y * width + x;
                                             int color = pixels[offset];
                                             int red = (color >> 16 & 255) - amount;
                                             int green = (color >> 8 & 255) - amount;
                                             int blue = (color & 255) - amount;
                                             // Each channel drops by the same amount and is
                                             // clamped at 0; the top byte of the written pixel is
                                             // always 0.
                                             pixels[offset] = (red < 0 ? 0 : red) << 16 | (green < 0 ? 0 : green) << 8 | (blue < 0 ? 0 : blue);
                                          }
                                       }
                                    }
                                 } else {
                                    // Rows above the canvas still advance index by a full 32-byte
                                    // row.
                                    index += 32;
                                 }
                              }
                           }

                           ++cell;
                        }
                     }
                  } else {
                     // The whole cell row ends above the canvas, so all 8 cells in it are skipped.
                     cell += 8;
                  }
               }
            }

            // block advances even past empty blocks so it stays in step with blockX.
            ++block;
         }

         rowStart += this.blocksWide;
         block = rowStart;
      }

   }

   LightMap(int width, int height) {
      // Sizes round up to whole blocks, so a width of 1000 gives 4 blocks.
      this.blocksWide = width + 255 >> 8;
      this.blocksHigh = height + 255 >> 8;
      this.lightValues = new byte[this.blocksWide * 2 * this.blocksHigh][][];
   }

   void addLight(int x, int y, int amount) {
      int block = (y >> 8) * this.blocksWide + (x >> 8);
      // For x 300, y 70 this gives block 1, cell 17 (third cell row, second column) and index 204.
      int cell = (y >> 2 & 56) + (x >> 5 & 7);
      int index = ((y & 31) << 5) + (x & 31);
      byte[][] cells = this.lightValues[block];
      if (cells == null) {
         cells = this.lightValues[block] = new byte[64][];
      }

      byte[] light = cells[cell];
      if (light == null) {
         light = cells[cell] = new byte[1024];
      }

      // Adding saturates at 255, so repeated lights on one pixel never wrap around.
      int value = (light[index] & 255) + amount;
      if (value > 255) {
         value = 255;
      }

      light[index] = (byte)value;
   }

   /**
    * Drops every block and cell reference, then requests a garbage collection.
    */
   public void finalize() {
      for(int block = 0; block < this.lightValues.length; ++block) {
         if (this.lightValues[block] != null) {
            for(int cell = 0; cell < this.lightValues[block].length; ++cell) {
               this.lightValues[block][cell] = null;
            }

            this.lightValues[block] = null;
         }
      }

      this.lightValues = null;
      System.gc();
   }

   void fadeLight(int amount) {
      // Only the first blocksWide*blocksHigh entries are visited.
      for(int block = 0; block < this.blocksWide * this.blocksHigh; ++block) {
         if (this.lightValues[block] != null) {
            byte[][] cells = this.lightValues[block];
            int emptyCells = 0;
            int cell = 0;

            do {
               if (cells[cell] != null) {
                  byte[] light = cells[cell];
                  int darkPixels = 0;
                  int index = 0;

                  do {
                     if (light[index] != 0) {
                        short value = (short)((short)(light[index] & 255) - amount);
                        if (value < 0) {
                           value = 0;
                        }

                        light[index] = (byte)value;
                     } else {
                        // A byte counts as dark only if it was already 0 when reached, so a cell
                        // that fades to 0 on this call is freed on the next one.
                        ++darkPixels;
                     }
                  } while(++index < 1024);

                  // drop cells that have gone completely dark
                  if (darkPixels == 1024) {
                     cells[cell] = null;
                     ++emptyCells;
                  }
               } else {
                  ++emptyCells;
               }
            } while(++cell < 64);

            // A block whose 64 cells are all absent is freed too.
            if (emptyCells == 64) {
               this.lightValues[block] = null;
            }
         }
      }

   }

   /**
    * Uses addLight's addressing but overwrites the byte instead of adding, and still allocates the
    * block and cell when value is 0.
    */
   void setLight(int x, int y, byte value) {
      int block = (y >> 8) * this.blocksWide + (x >> 8);
      int cell = (y >> 2 & 56) + (x >> 5 & 7);
      int index = ((y & 31) << 5) + (x & 31);
      byte[][] cells;
      if ((cells = this.lightValues[block]) == null) {
         cells = this.lightValues[block] = new byte[64][];
      }

      byte[] light;
      if ((light = cells[cell]) == null) {
         light = cells[cell] = new byte[1024];
      }

      light[index] = value;
   }
}
