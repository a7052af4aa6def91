/*
 * Trims a rectangle to a PixelBuffer's bounds: the constructor first tests for any overlap, and
 * only when visible does clip() shrink x, y, width and height and record the amount cut from the
 * left and top in clipLeft and clipTop.
 */
package app.graphics;

import lorvalio.graphics.PixelBuffer;

final class ClipRegion
{
   final PixelBuffer target;
   int x, y,
      clipLeft,
      clipTop,
      width, height;
   boolean visible;
   ClipRegion(PixelBuffer target, int x, int y, int w, int h){
   	this.target = target;
   	this.x = x;
   	this.y = y;
   	this.width = w;
   	this.height = h;
   	if ((visible = intersects()) == false) return;
    clipLeft = 0;
    clipTop  = 0;
    clip();
   }
   boolean intersects(){
   	if (x+width <= 0)
      	return false;
    if (y+height  <= 0)
      	return false;
    if (x >= target.width)
      	return false;
    if (y >= target.height)
      	return false;
    return true;
   }

   /**
    * Example: x=-3 and width=10 give clipLeft 3, width 7 and x 0.
    */
   void clip(){
   	// where does the area overlap with the dest?
    if (x < 0) {
      	clipLeft = -x;
      	width += x;
      	x = 0;
    }
    if (y < 0) {
      	clipTop = -y;
      	height += y;
      	y = 0;
    }
    if (x+width > target.width)
      	width = target.width-x;
    if (y+height > target.height)
      	height = target.height-y;
   }

}
