/*
 * Draws a sprite over a background with a per-pixel distortion. For each source pixel, the offsets
 * sprite supplies a signed x/y shift and a mix level, and the background pixel at the shifted
 * position is blended with the sprite color into the target. Transparent source pixels become 0,
 * and written pixels keep the source alpha.
 */
import lorvalio.graphics.PixelBuffer;
import app.graphics.Sprite;

class SpriteBlitter {
   // offsets holds per pixel a signed x/y displacement and a mix factor into the background
   static void blitSprite(Sprite offsets, Sprite source, Sprite target, PixelBuffer background, int left, int top) {
      int index = 0;
      int size = background.width * background.height;

      for(int y = top; y < top + source.height; ++y) {
         for(int x = left; x < left + source.width; ++x) {
            int offset = offsets.pixels[index];
            int color = source.pixels[index];
            int alpha = color >> 24 & 255;
            // Casting to byte makes the shift signed, so a stored 0xFE moves the sample 2 pixels
            // back.
            byte dx = (byte)(offset >> 16 & 255);
            byte dy = (byte)(offset >> 8 & 255);
            int mix = offset & 255;
            int position = x + dx + (y + dy) * background.width;
            if (alpha != 0) {
               int result;
               // Only the linear index is checked, so a shift past a row's edge samples the
               // neighbouring row; positions outside the whole buffer fall back to the sprite
               // color.
               if (position >= 0 && position < size) {
                  switch(mix) {
                  case 0:
                     result = color;
                     break;
                  case 255:
                     result = background.drawPixels[position];
                     break;
                  default:
                     int red = color & 16711680;
                     int green = color & 65280;
                     int blue = color & 255;
                     int under = background.drawPixels[position];
                     // The background channel is scaled by mix/256 and added to the sprite
                     // channel, so a background red of 200 at mix 128 adds 100.
                     int underRed = (under & 16711680) * mix >> 8 & 16711680;
                     int underGreen = (under & 65280) * mix >> 8 & 65280;
                     int underBlue = (under & 255) * mix >> 8 & 255;
                     red += underRed;
                     green += underGreen;
                     blue += underBlue;
                     if (red < 0) {
                        red = 0;
                     }

                     if (green < 0) {
                        green = 0;
                     }

                     if (blue < 0) {
                        blue = 0;
                     }

                     // Clamping keeps each sum within its own channel bits so it cannot spill into
                     // the next channel or the alpha byte.
                     if (red > 16711680) {
                        red = 16711680;
                     }

                     if (green > 65280) {
                        green = 65280;
                     }

                     if (blue > 255) {
                        blue = 255;
                     }

                     result = red | green | blue;
                     break;
                  }
               } else {
                  result = color;
               }

               // offsets, source and target share one index, so each must hold at least
               // source.width*source.height pixels.
               target.pixels[index++] = result & 16777215 | alpha << 24;
            } else {
               target.pixels[index++] = 0;
            }
         }
      }

   }
}
