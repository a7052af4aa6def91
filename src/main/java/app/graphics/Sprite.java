/*
 * Holds an ARGB int array with its width and height and blends it onto a PixelBuffer's drawPixels
 * through a PixelBlender. Every draw method first builds a ClipRegion and draws only when it is
 * visible. draw and drawScaled walk the clipped rows and pass whole runs to the blender, mirroring
 * the clip offsets when flipping. drawRotated hands four computed corners to QuadSpanFiller, and
 * drawAtSubpixel spreads each pixel over its right and lower neighbours according to the
 * fractional position.
 */
package app.graphics;

import java.awt.Image;
import java.awt.Point;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;

import lorvalio.graphics.PixelBuffer;
import lorvalio.graphics.fastmemsprite.PixelBlender;

public final class Sprite
{
   // flipping information
   public static final int
      FLIP_HORIZONTAL=1,
      FLIP_VERTICAL=2;
   // sprite's width, height, and pixel data
   public int width, height;
   public int []pixels;
   /**
    * Flipping is a bit mask of FLIP_HORIZONTAL and FLIP_VERTICAL, so 3 flips both ways.
    */
   public final void draw(PixelBuffer target, PixelBlender blender, int x, int y, int flipping) {
   	// x, y is top left coordinate on target
	ClipRegion clip = new ClipRegion(target, x, y, width, height);
	if (clip.visible) {
		int span = width;
		// counter is the target offset of the first visible pixel and moves down one target row
		// per sprite row, while index walks the sprite rows starting from clipTop.
		int counter = (clip.y * target.width) + clip.x;
		int index;
		int limit;
		switch (flipping) {
		case 0: // no flipping
			index = clip.clipTop * span;
			limit = (clip.clipTop+clip.height) * span;
			while (index < limit) {
				blender.blendRun(pixels, index + clip.clipLeft, target.drawPixels, counter, clip.width, false);
				counter += target.width;
				index += span;
			}
			break;
		case 1:
			// swap the left and right sides
			// by swapping the clip region
			if (clip.clipLeft != 0)
				clip.clipLeft = 0;
			else if (clip.width != width)
				clip.clipLeft = width-clip.width;
			// With the mirrored clip, a sprite 10 wide drawn at x=-3 has 3 columns cut on the
			// left, so it reads columns 0 to 6 and its right edge is the one cut off.
			index = clip.clipTop * span;
			limit = (clip.clipTop+clip.height) * span;
			while (index < limit) {
				blender.blendRun(pixels, index + clip.clipLeft, target.drawPixels, counter, clip.width, true);
				counter += target.width;
				index += span;
			}
			break;
		case 2: {
			if (clip.clipTop != 0)
				clip.clipTop = 0;
			else if (clip.height != height)
				clip.clipTop = height-clip.height;
			// rowNum starts one row past the visible range and steps back before each use, so rows
			// are read bottom-up and the loop ends once it drops below clipTop: an unclipped
			// sprite of height 8 and span 10 reads 70, 60 and so on down to 0.
			int rowNum = (clip.clipTop+clip.height) * span;
			while (true) {
				rowNum -= span;
				if (!(rowNum >= clip.clipTop * span))
					break;
				blender.blendRun(pixels, rowNum + clip.clipLeft, target.drawPixels, counter, clip.width, false);
				counter += target.width;
			}
			break;
			}
		// Combines both mirrorings of the clip offsets with the bottom-up row walk of case 2.
		case 3: {
			// swap the left and right sides
			// by swapping the clip region
			if (clip.clipLeft != 0)
				clip.clipLeft = 0;
			else if (clip.width != width)
				clip.clipLeft = width-clip.width;
			if (clip.clipTop != 0)
				clip.clipTop = 0;
			else if (clip.height != height)
				clip.clipTop = height-clip.height;
			int rowNum = (clip.clipTop+clip.height) * span;
			while (true) {
				rowNum -= span;
				if (!(rowNum >= clip.clipTop * span))
					break;
				blender.blendRun(pixels, rowNum + clip.clipLeft, target.drawPixels, counter, clip.width, true);
				counter += target.width;
			}
			break;
			}
		default: // unknown flipping draws nothing
			break;
		}
	}
   }


   // constructor passing in Image to build sprite pixel buffer from
   public Sprite(Image image, ImageObserver observer){
   	// getWidth and getHeight return -1 until the image size is known, so the image should be
   	// loaded before this is called.
   	this(image, image.getWidth(observer), image.getHeight(observer), observer);
	}
   // constructor passing in the Image and its width and height
   public Sprite(Image image, int w, int h, ImageObserver observer) {
   	// store the size of the sprite and build the pixel array
	width = w;
    height = h;
    pixels = new int[width*height];
    // get the pixels from the image
    PixelGrabber grabber = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
    // grabPixels blocks until the pixels are copied into the array in the default ARGB form with a
    // row stride of width; an interruption only prints a message, and the sprite keeps whatever
    // the array then holds.
    try {
      grabber.grabPixels();
    } catch (InterruptedException e) {
      System.err.println("interrupted waiting for pixels!");
    }
   }

   /**
    * The array is stored, not copied, so later writes to p show in the sprite; it must hold w*h
    * values row by row.
    */
   public Sprite(int w, int h, int[] p){
   	width = w;
   	height = h;
   	pixels = p;
   }

   // drawScaled: draw stretched to w x h
public final void drawScaled(
   PixelBuffer target,
   PixelBlender blender,
   int x, int y,
   int w, int h,
   int flipping)
{
   // The same size goes to draw, which skips the per-pixel float stepping.
   if (w == width && h == height) {
      draw(target, blender, x, y, flipping);
      return;
   }
   // create the clip region
   ClipRegion clip
      = new ClipRegion(target, x, y, w, h);
   if (clip.visible) {
      // clip is in target coordinates, so its offsets are scaled back to source pixels below.
      int scanWidth = width,
         lineNum = (clip.y * target.width) + clip.x,
         drawIndex;
      float drawStepX, drawStepY;
      switch (flipping) {
         case 0: // no flipping
         {
            // The steps are source pixels per target pixel: a 16-wide sprite drawn 32 wide gives a
            // drawStepX of 0.5, and a clipLeft of 4 then starts at source column 2.
            drawStepY = ((float)(height)/(float)(h));
            drawStepX = ((float)(width)/(float)(w));
            float drawX = clip.clipLeft*drawStepX;
            float drawY = clip.clipTop*drawStepY;
            for (int i = 0;i<clip.height;++i,drawY+=drawStepY,lineNum += target.width) {
            	// drawY is truncated to a source row and multiplied by width to get a row offset,
            	// while drawX stays fractional and is added to it as the float start.
            	drawIndex = (int)drawY;
            	drawIndex = drawIndex*scanWidth;
               	blender.blendScaledRun(pixels, drawIndex + drawX, target.drawPixels, lineNum, clip.width, drawStepX, false);
            }
            break;
         }
         case 1:
         {
            // swap the left and right sides by swapping the clip region
            if (clip.clipLeft != 0)
               clip.clipLeft = 0;
               else if (clip.width != w)
               clip.clipLeft = w-clip.width;
            // Here the mirror uses w, the drawn width, because the clip offsets count target
            // pixels.
            drawStepY = ((float)(height)/(float)(h));
            drawStepX = ((float)(width)/(float)(w));
            float drawX = clip.clipLeft*drawStepX;
            float drawY = clip.clipTop*drawStepY;
            for (int i = 0;i<clip.height;++i,drawY+=drawStepY,lineNum += target.width) {
            	drawIndex = (int)drawY;
            	drawIndex = drawIndex*scanWidth;
               	blender.blendScaledRun(pixels, drawIndex + drawX, target.drawPixels, lineNum, clip.width, drawStepX, true);
            }
            break;
         }
         case 2: {
            if (clip.clipTop != 0)
               clip.clipTop = 0;
            else if (clip.height != h)
               clip.clipTop = h-clip.height;
            drawStepY = ((float)(height)/(float)(h));
            drawStepX = ((float)(width)/(float)(w));
            float drawX = (clip.clipLeft)*drawStepX;
            // drawY starts at the bottom of the visible range and is reduced before each use, so
            // the first target row reads the lowest visible source row.
            float drawY = (clip.clipTop + clip.height)*drawStepY;
            for (int i = 0;i<clip.height;++i,lineNum += target.width) {
                drawY-=drawStepY;
                drawIndex = (int)drawY;
                drawIndex = drawIndex*scanWidth;
                blender.blendScaledRun(pixels, drawIndex + drawX, target.drawPixels, lineNum, clip.width, drawStepX, false);
            }
            break;
         }
         case 3: {
				// measure to swap the left and right sides by swapping the clip region
			  	if (clip.clipLeft != 0)
					clip.clipLeft = 0;
			  	else if (clip.width != w)
					clip.clipLeft = w-clip.width;
				if (clip.clipTop != 0)
					clip.clipTop = 0;
			  	else if (clip.height != h)
					clip.clipTop = h-clip.height;
	            drawStepY = ((float)(height)/(float)(h));
	            drawStepX = ((float)(width)/(float)(w));
	            float drawX = (clip.clipLeft)*drawStepX;
	            float drawY = (clip.clipTop + clip.height)*drawStepY;
	            for (int i = 0;i<clip.height;++i,lineNum += target.width) {
	                drawY-=drawStepY;
	                drawIndex = (int)drawY;
	                drawIndex = drawIndex*scanWidth;
	                blender.blendScaledRun(pixels, drawIndex + drawX, target.drawPixels, lineNum, clip.width, drawStepX, true);
	            }
	            break;
			}
         default: // unknown flipping draws nothing
            break;
      }
   }
}




   public final void drawRotated(PixelBuffer target, PixelBlender blender, int x, int y, int w, int h, double rotation)
   {
	  // Only clip.visible is used here; the corners are computed directly from x and y, which act
	  // as the centre.
	  ClipRegion clip
	         = new ClipRegion(target, x, y, width, height);
	      if (clip.visible) {
	         Point []target_pairs;
	           	double sin = Math.sin(rotation);
	           	double cos=Math.cos(rotation);
				// Both half sizes are padded by 3 before halving, so w=5 gives 4.0.
				double halfWidth = (double)(w+3)/2;
				double halfHeight = (double)(h+3)/2;
				target_pairs = new Point[4];
			 	// At rotation 0 the corners are (x+halfHeight, y+halfWidth), (x-halfHeight,
			 	// y+halfWidth), (x-halfHeight, y-halfWidth) and (x+halfHeight, y-halfWidth),
			 	// listed in order around the shape.
			 	target_pairs[0] = new Point((int)(x+(sin*halfWidth+cos*halfHeight)),(int)( y+ ( cos*halfWidth - sin*halfHeight)));
				target_pairs[1] = new Point((int)(x-(-sin*halfWidth + cos*halfHeight)), (int)(y+ ( cos*halfWidth + sin*halfHeight)));
				target_pairs[2] = new Point((int)(x+(-sin*halfWidth + -cos*halfHeight)),(int)(y+ (-cos*halfWidth + sin*halfHeight)));
				target_pairs[3] = new Point((int)(x-( sin*halfWidth + -cos*halfHeight)),(int)(y+(- cos*halfWidth - sin*halfHeight)));
		        // The filler divides by edge dx and dy, so a shape whose corners 0 and 1 share an
		        // x or a y returns in these branches and never reaches it; rotation 0 lands here.
		        if (target_pairs[0].x == target_pairs[1].x) {
		            if (target_pairs[0].x < target_pairs[2].x) {
		                // rectangle is vertical.  0 is left side
		                System.out.println("0 is left");
		                return;
		            }
		            System.out.println("0 is right");
		            return;
		        } else if (target_pairs[0].y == target_pairs[1].y) {
		            if (target_pairs[0].y < target_pairs[2].y) {
		                // rectangle is horizontal.  0 is top side
		                System.out.println("0 is top");
		                return;
		            }
		            System.out.println("0 is bottom");
		            return;
		        }
				//loop fill
					QuadSpanFiller fill = new QuadSpanFiller(this, target, blender, target_pairs);
					fill.fill();
	         }
	}






   // drawAtSubpixel: draw where x, y are possibly subpixel coordinates
   public final void drawAtSubpixel(PixelBuffer target, PixelBlender blender, float x, float y, int flipping){
   	// create the clip region
	ClipRegion clip = new ClipRegion(target, (int) x, (int) y, width, height);
	if (clip.visible) {
		// index is the target offset; lineSkip plus the clip.width-1 steps taken in a row moves
		// exactly one target row, so with a target width of 320 and a clip width of 10, 9 plus 311
		// gives 320.
		int index = (clip.y * target.width) + clip.x;
		int lineSkip = target.width-clip.width+1;
		// 16-bit weights of the current pixel against its right and lower neighbours
		int weightX = 0xFFFF - (int)((x-(int)x) * 65536.0F);
		int weightY = 0xFFFF - (int)((y-(int)y) * 65536.0F);
		// When clipping moved the origin, the weight is zeroed so each pixel's whole value passes
		// on to its neighbours.
		if ((int)(x) != (clip.x))
			weightX = 0x00;
		if ((int)(y) != (clip.y))
			weightY = 0x00;
		// parts of each pixel of the previous row that spill into the current row
		int carryDown[] = new int[clip.width];
		for (int i = clip.clipTop*this.width;i<(clip.clipTop + (clip.height - 1))*this.width; i += this.width) {
			// parts of the previous pixel that spill into the current one
			int carryBlue = 0;
			int carryGreen = 0;
			int carryRed = 0;
			int carryAlpha = 0;
			int column = 0;
			for (int k = i + clip.clipLeft; k<i+clip.clipLeft+(clip.width - 1); ++k){
				//gets pixel on the sprite
				int clr = pixels[k];
				// A zero pixel with no carry from the left and no alpha carried from above writes
				// nothing to the target and clears the carry for this column.
				if (clr == 0x00 && carryAlpha == 0x00 && (carryDown[column] & 0xFF000000) == 0x00) {
					carryDown[column++] = 0x00;
					++index;
				}
				else {
					int alpha = (clr >> 24) & 0xFF;
					// Each channel splits into the part kept here, by weightX, and a carry to the
					// right-hand pixel; the kept part plus the left carry is then split by weightY
					// between this target pixel and the pixel below.
					int alphaPart = alpha * weightX >> 16;
					int alphaSum = alphaPart + carryAlpha;
					// The masks and shifts put each weighted channel back at its own bit position:
					// alpha at 24, red at 16, green at 8 and blue at 0.
					int alphaDown = (alphaSum * weightY & 0xFF0000) << 8;
					carryAlpha = alpha - alphaPart;

					int red = (clr >> 16) & 0xFF;
					int redPart = red * weightX >> 16;
					int redSum = redPart + carryRed;
					int redDown = redSum * weightY & 0xFF0000;
					carryRed = red - redPart;

					int green = (clr >> 8) & 0xFF;
					int greenPart = green * weightX >> 16;
					int greenSum = greenPart + carryGreen;
					int greenDown = (greenSum * weightY >> 8) & 0xFF00;
					carryGreen = green - greenPart;

					int blue = clr & 0xFF;
					int bluePart = blue * weightX >> 16;
					int blueSum = bluePart + carryBlue;
					int blueDown = (blueSum * weightY >> 16) & 0xFF;
					carryBlue = blue - bluePart;

					// remainder is what weightY did not place here, and carryDown holds it for the
					// same column in the next row.
					int remainder = ((alphaSum << 24) - alphaDown) | ((redSum << 16) - redDown)
						| ((greenSum << 8) - greenDown) | (blueSum - blueDown);
					// The written pixel combines this row's share with the remainder carried down
					// from the row above.
					target.drawPixels[index] = blender.blendPixel(target.drawPixels[index],
						alphaDown + redDown + greenDown + blueDown + carryDown[column]);
					carryDown[column++] = remainder;
					++index;
				}
			}
			index += lineSkip;
		}
	}
  }

}
