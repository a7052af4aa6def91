/*
 * Texture-maps a sprite onto a four-cornered shape whose corners are given in order around it, by
 * filling horizontal spans row by row. The constructor finds the top corner and sets up the edges
 * to its two neighbours. fill() draws the band down to the nearer neighbour's row, swaps in the
 * edge leaving that corner, fills to the farther neighbour, then swaps the other edge and fills to
 * the opposite corner. Each span reads texels from texU and texV, stepped per pixel, and blends
 * them into target.drawPixels through the blender. fill() moves currentY, the edge x values and
 * texU or texV forward, so the setup serves one call.
 */
package app.graphics;

import java.awt.Point;

import lorvalio.graphics.PixelBuffer;
import lorvalio.graphics.fastmemsprite.PixelBlender;

final class QuadSpanFiller
{
   Sprite sprite;
   PixelBuffer target;
   Point []corners;
   /**
    * topIndex is the corner with the smallest y, the first one on ties; next, opposite and prev
    * follow it in corner order, and the long and short deltas describe the current left and right
    * edges.
    */
   int topIndex,
      prevIndex, nextIndex,
      oppositeIndex,
      longDx, longDy,
      shortDx, shortDy,
      currentY;
   int minY, maxY;
   int textureArea;
   double leftX, rightX,
      leftStep, rightStep,
      texU, texV,
      stepVPerX, stepVPerY, stepUPerX;
   PixelBlender blender;

   QuadSpanFiller(Sprite sprite, PixelBuffer target, PixelBlender blender, Point []corners){
   	this.sprite = sprite;
   	this.target = target;
   	this.blender = blender;
   	this.corners = corners;
   	topIndex = 0;
   	for (int index=1; index<4; ++index)
       	if (corners[index].y < corners[topIndex].y) topIndex = index;
    // The &3 wraps indexes modulo 4: topIndex 3 gives next 0, opposite 1 and prev 2.
    nextIndex = (topIndex + 1) & 3;
    oppositeIndex = (topIndex + 2) & 3;
    prevIndex = (topIndex + 3) & 3;
    currentY = corners[topIndex].y;
    leftX = rightX = corners[topIndex].x;
    // The left edge runs from the top corner to prev and the right edge to next, and each step is
    // the change in x per row.
    longDx = corners[prevIndex].x-(int)leftX;
    longDy = corners[prevIndex].y-currentY;
    shortDx = corners[nextIndex].x-(int)rightX;
    shortDy = corners[nextIndex].y-currentY;
    leftStep = (double)longDx/(double)longDy;
    rightStep = (double)shortDx/(double)shortDy;
    // minY is where the first side edge ends and the first band stops; maxY is where the other
    // side edge ends.
    if (corners[prevIndex].y < corners[nextIndex].y) {
      minY = corners[prevIndex].y;
      maxY = corners[nextIndex].y;
    } else {
      minY = corners[nextIndex].y;
      maxY = corners[prevIndex].y;
    }
    textureArea = sprite.width*sprite.height;
   }

   // fills rows down to maxY, advancing texU once per row
   private void fillSpansWithU(int maxY) {
   	double u, v;
   	// Rows run from currentY up to but not including maxY, and each span covers (int)leftX to
   	// (int)rightX inclusive; u and v restart from texU and texV on every row.
   	for (int index=currentY*target.width; index<maxY*target.width; index+=target.width) {
      	v = texV;
      	u = texU;
      	for (int xIndex=index+(int)leftX; xIndex<=index+(int)rightX; ++xIndex) {
        	// The modulo and the correction below wrap any texel index into the sprite: with 64
        	// texels, -5 becomes 59.
        	int tIndex = ((int)v * sprite.width + (int)u) % textureArea;
        	if (tIndex < 0) tIndex += textureArea;
        	target.drawPixels[xIndex] = blender.blendPixel(target.drawPixels[xIndex], sprite.pixels[tIndex]);
        	v += stepVPerX;
        	u += stepUPerX;
      	}
      	texU += stepVPerY;
      	leftX += leftStep;
      	rightX += rightStep;
	}
    currentY = maxY;
   }

// fills rows down to maxY, advancing texV once per row
private void fillSpansWithV(int maxY)
{
   double u, v;
   for (int index=currentY*target.width;
      index<maxY*target.width;
      index+=target.width) {
      v  = texV;
      u = texU;
      for (int xIndex=index+(int)leftX;
         xIndex<=index+(int)rightX;
         ++xIndex){
        int tIndex = ((int)v * sprite.width + (int)u) % textureArea;
        if (tIndex < 0) tIndex += textureArea;
        target.drawPixels[xIndex] = blender.blendPixel(target.drawPixels[xIndex], sprite.pixels[tIndex]);
        v += stepVPerX;
        u  += stepUPerX;
      }
      texV += stepVPerY;
      leftX  += leftStep;
      rightX += rightStep;
   }
   currentY = maxY;
}

/**
 * Makes the right edge run from next to the opposite corner, for the bands below the next corner's
 * row.
 */
private final void updateShortEdge()
{
   shortDx = corners[oppositeIndex].x
      -corners[nextIndex].x;
   shortDy = corners[oppositeIndex].y
      -corners[nextIndex].y;
   rightStep
      = (double)shortDx/(double)shortDy;
}

/**
 * Makes the left edge run from prev to the opposite corner, for the bands below the prev corner's
 * row.
 */
private final void updateLongEdge()
{
   longDx
   = corners[oppositeIndex].x-corners[prevIndex].x;
   longDy
   = corners[oppositeIndex].y-corners[prevIndex].y;
   leftStep
      = (double)longDx/(double)longDy;
}

/**
 * The top corner picks the texture corner the fill starts from: 0 starts at (0,0), 1 sets texV to
 * height-1, 2 sets both coordinates to their maxima, and 3 sets texU to width-1; the signs of the
 * steps turn with it.
 */
public final void fill()
{
   switch (topIndex) {
      case 0:
         // Spreads the texture extent over the first left edge: a sprite 33 wide with longDy 16
         // gives 2.0 per row.
         stepVPerY = (double)(sprite.width-1)/(double)longDy;
         // The per-pixel step divides the other extent by the horizontal gap between the left edge
         // and the next corner, measured on that corner's row.
         stepVPerX
            = (double)(sprite.height-1)
            /(shortDx-leftStep * shortDy);
         // stepUPerX instead uses the vertical gap between the next corner and the left edge line,
         // measured at that corner's column.
         stepUPerX
            = -(double)(sprite.height-1)
            /(shortDy-(double)longDy/longDx * shortDx);
         fillSpansWithU(minY);
         if (corners[prevIndex].y
            == corners[nextIndex].y) break;
         // If the left edge ended first, its replacement comes in before the band to maxY;
         // otherwise the right edge is swapped first.
         if (currentY == corners[prevIndex].y) {
            // stepVPerY must be set before updateLongEdge, because it uses the first left edge's
            // longDx.
            stepVPerY = -(double)(sprite.width-1)/(double)longDx;
            updateLongEdge();
            fillSpansWithV(maxY);
            updateShortEdge();
            fillSpansWithV(corners[oppositeIndex].y);
         } else {
            updateShortEdge();
            fillSpansWithU(maxY);
            stepVPerY = -(double)(sprite.width-1)/(double)longDx;
            updateLongEdge();
            fillSpansWithV(corners[oppositeIndex].y);
         }
         break;
      case 1:
         texV = sprite.height-1;
         stepVPerY = -(double)(sprite.height-1)/(double)longDy;
         stepVPerX
            = (double)(sprite.width-1)
            /(shortDy-(double)longDy/longDx * shortDx);
         stepUPerX
            = (double)(sprite.width-1)
            /(shortDx-leftStep * shortDy);
         fillSpansWithV(minY);
         if (corners[prevIndex].y
            == corners[nextIndex].y) break;
         if (currentY == corners[prevIndex].y) {
            stepVPerY = -(double)(sprite.height-1)/(double)longDx;
            updateLongEdge();
            fillSpansWithU(maxY);
            updateShortEdge();
            fillSpansWithU(corners[oppositeIndex].y);
         } else {
            updateShortEdge();
            fillSpansWithV(maxY);
            stepVPerY = -(double)(sprite.height-1)/(double)longDx;
            updateLongEdge();
            fillSpansWithU(corners[oppositeIndex].y);
         }
         break;
      case 2:
         texU = sprite.width-1;
         texV = sprite.height-1;
         stepVPerY = -(double)(sprite.width-1)/(double)longDy;
         stepVPerX
            = -(double)(sprite.height-1)
            /(shortDx-leftStep * shortDy);
         stepUPerX
            = (double)(sprite.height-1)
            /(shortDy-(double)longDy/longDx * shortDx);
         fillSpansWithU(minY);
         if (corners[prevIndex].y
            == corners[nextIndex].y) break;
         if (currentY == corners[prevIndex].y) {
            stepVPerY = (double)(sprite.width-1)/(double)longDx;
            updateLongEdge();
            fillSpansWithV(maxY);
            updateShortEdge();
            fillSpansWithV(corners[oppositeIndex].y);
         } else {
            updateShortEdge();
            fillSpansWithU(maxY);
            stepVPerY = (double)(sprite.width-1)/(double)longDx;
            updateLongEdge();
            fillSpansWithV(corners[oppositeIndex].y);
         }
         break;
      default:
         texU = sprite.width-1;
         stepVPerY = (double)(sprite.height-1)/(double)longDy;
         stepVPerX
            = -(double)(sprite.width-1)
            /(shortDy-(double)longDy/longDx * shortDx);
         stepUPerX
            = -(double)(sprite.width-1)
            /(shortDx-leftStep * shortDy);
         fillSpansWithV(minY);
         if (corners[prevIndex].y
            == corners[nextIndex].y) break;
         if (currentY == corners[prevIndex].y) {
            stepVPerY = (double)(sprite.height-1)/(double)longDx;
            updateLongEdge();
            fillSpansWithU(maxY);
            updateShortEdge();
            fillSpansWithU(corners[oppositeIndex].y);
         } else {
            updateShortEdge();
            fillSpansWithV(maxY);
            stepVPerY = (double)(sprite.height-1)/(double)longDx;
            updateLongEdge();
            fillSpansWithU(corners[oppositeIndex].y);
         }
         break;
   }
}
}
