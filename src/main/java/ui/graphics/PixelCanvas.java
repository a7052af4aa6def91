package ui.graphics;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Vector;

import app.graphics.mode.CopyMode;

/**
 * Int pixel buffer with clip, dirty area and origin. It is its own ImageProducer, so its Image
 * shows whatever pixels holds at each flush.
 */
public class PixelCanvas implements Cloneable, ImageProducer
{
/**
 * the pixel buffer the graphics is operating upon.
 */
protected 	int[] 			pixels;
/**
 * the boundries of the clip. 
 */
protected 	int 			clipLeft, 
					clipTop, 
					clipRight, 
					clipBottom;
/**
 * the width and height of the canvas
 */
protected 	int 			width, 
					height;
/**
 * the origin of the 2d coordinate system. 
 */
protected 	int 			originX, 
					originY;

/**
 * pixel operation, thats draws on the drawing surface
 */
protected PixelOps renderer = new CopyMode();


/**
 * the area of the canvas, that has been altered via some rendering operation.
 */
private DirtyRect dirtyRect = null;
/**
 * the Image wrapper instance for this PixelCanvas instance.
 */
private Image image = Toolkit.getDefaultToolkit().createImage(this);
/**
 * consumers, registered to this producer will be updated.
 * <code>startProduction</code> and <code>addConsumer</code> have the same
 * effect.
 */
private final Vector consumers = new Vector();

/**
 * Pixels are 0xRRGGBB. With alpha mask 0 the top byte is ignored and every pixel is opaque.
 */
private static final ColorModel colorModel =
		new DirectColorModel(	32, // bitsperpixel,
					0x00ff0000, // red mask
					0x0000ff00, // green mask
					0x000000ff, // blue mask
					0); // alpha mask


/**
 * Return the pixel buffer.
 */
public 	final 	int[] 			getPixels()
	{
	return pixels;
	}
/**
 * Set a new instance of the pixel buffer. This can be used for double buffering. 
 * The clipping area is reset to the full image width/height.
 * Use <code>setClip</code> to overwrite it. The dirty area is reset.
 */
public final 	void 		setPixels(int[] newpixels,int newWidth,int newHeight)
	{
	// The buffer may be larger than width*height. Rows are addressed with stride width.
	if (newWidth * newHeight > newpixels.length)
		throw new RenderException("Not enough pixel space, for" +
				" requested size.");

	pixels = newpixels;
	clipLeft = 0;
	clipTop = 0;
	width = newWidth;
	clipRight = newWidth;
	height = newHeight;
	clipBottom = newHeight;
	dirtyRect = null;
	}


/**
 * draw to a specified graphics context.
 */
public final synchronized void drawTo(Graphics g,int x, int y)
	{
	// Pushes the current pixels to the Image's consumers so g draws the latest state.
	flush();

	g.drawImage(	image,
				x,
				y,
				null
				);
	}


public	PixelCanvas(int[] pixels,int width,int height)
	throws RenderException
	{
	if (width * height > pixels.length)
		throw new RenderException("Not enough pixel space, for "
					+ "requested size.");

	clipLeft = 0;
	clipTop = 0;
	this.width = width;
	clipRight = width;
	this.height = height;
	clipBottom = height;	
	this.pixels = pixels;
	dirtyRect = null;
	// Default origin is minus half the size. For example 640x480 gives -320,-240.
	originX = -(width / 2);
	originY = -(height / 2);
	}

public	PixelCanvas(int width,int height)
	throws RenderException
	{
	// The new array is zero-filled, which is black under this colour model.
	this(new int[width * height],width,height);
	}



/**
 * A snapshot. Changing its fields leaves the canvas clip unchanged.
 */
public class ClipRect
	{
	ClipRect(int left, int top, int right, int bottom)
		{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		}
	public int left;
	public int top;
	public int right;
	public int bottom;
	}

/**
 * Returns the clip rectangle set by <code>setClip</code>.
 */
public final ClipRect 	getClip()
	{
	return new ClipRect(	clipLeft,clipTop,clipRight,clipBottom);
	}

/**
 * set the clip rect. The rectangle must lie within the canvas bounds,
 * otherwise a <code>RenderException</code> is thrown.
 */
public final void 		setClip(	int left,
					 	int top,
						int right,
						int bottom)
	throws RenderException
	{
	// Right and bottom are exclusive. left==right is accepted as an empty clip, and
	// 0,0,width,height is the full canvas.
	if (left > right || top > bottom)
		throw new RenderException();

	if (left < 0 || top < 0)
		throw new RenderException();
	if (right > width || bottom > height)
		throw new RenderException();

	clipLeft = left;
	clipTop = top;
	clipRight = right;
	clipBottom = bottom;
	}


/**
 * dirty area information
 */
private class DirtyRect
	{
	int minX,minY,maxX,maxY;


	public String toString()
		{
		return 	"update rect ("+super.toString()+"): "+minX+","+minY
			+","+maxX+","+maxY;
		}

	}

/**
 * extend the dirty area with a dot.
 */
public void 			markDirty(int x,int y)
	{
	// The first mark starts a one-point rectangle. Later marks only widen it until flush clears
	// it.
	if (dirtyRect == null)
		{
		dirtyRect = new DirtyRect();

		dirtyRect.maxX = dirtyRect.minX = x;
		dirtyRect.maxY = dirtyRect.minY = y;
		return;
		}

	// else-if is enough because minX<=maxX always holds, so x cannot pass both bounds.
	if (x < dirtyRect.minX)
		dirtyRect.minX = x;
	else if (x > dirtyRect.maxX)
		dirtyRect.maxX = x;

	if (y < dirtyRect.minY)
		dirtyRect.minY = y;
	else if (y > dirtyRect.maxY)
		dirtyRect.maxY = y;
	}

/**
 * draw the off screen image scaled into the specified rectangle
 * of the graphics context.
 */
public final synchronized void drawScaled(Graphics g,
					int x,
					int y,
					int w,
					int h)
	{
	flush();

	g.drawImage(image,x,y,w,h,null);
	}

/**
 * Returns the origin of the 2d graphics coordinate system.
 */
public Point 		getOrigin()
	{
	return new Point(originX,originY);
	}

/**
 * Changes the origin of the 2d graphics coordinate system.
 */
public void 		setOrigin(Point o)
	{
	originX = o.x;
	originY = o.y;
	}




/**
 * ImageProducer interface API; resending on request is not supported.
 */
public final void requestTopDownLeftRightResend(ImageConsumer consumer)
        {
        }

/**
 * send the whole off screen buffer to the specified<br>
 * image consumer<br>
 */
private final void sendTo(ImageConsumer ic)
	{
	// Only the clip rectangle is sent, placed at 0,0 of the image. For example width 100 and clip
	// origin 10,20 give offset 2010 with stride 100.
	ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT
		| ImageConsumer.COMPLETESCANLINES
		| ImageConsumer.SINGLEPASS
		);
	ic.setPixels(0,
		0,
		clipRight - clipLeft,
		clipBottom - clipTop,
		colorModel,
		pixels,
		clipLeft + clipTop * width,
		width);
	ic.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
	}
/**
 * return the PixelOps instance,
 * thats used for drawing operations
 */
public final PixelOps getRenderer()
	{
	return renderer;
	}
/**
 * set the PixelOps instance for drawing operations (lines, polys, etc.)
 */
public final void 	setRenderer(PixelOps r)
	{
	renderer = r;
	}
/**
 * is the specified ImageConsumer registered at this ImageProducer
 */
public final synchronized boolean isConsumer(ImageConsumer ic)
	{
	return consumers.contains(ic);
	}
/**
 * removes the specified ImageConsumer from the producer list and
 * therefore it will no longer receive frames.
 */
public final synchronized void removeConsumer(ImageConsumer ic)
	{
	consumers.removeElement(ic);
	}
/**
 * same as <code>addConsumer</code>.
 */
public final void startProduction(ImageConsumer ic)
	{
	addConsumer(ic);
	}
public int 		getHeight()
	{
	return height;
	}
/**
 * adds the specified ImageConsumer to the producer list and
 * starts producing immediately.
 * a consumer that is already registered is ignored.
 */
public final synchronized void addConsumer(ImageConsumer ic)
	{
	// null and already registered consumers are ignored. A new one gets size, colour model and a
	// full frame at once.
	if (ic == null || isConsumer(ic))
		return;

	consumers.addElement(ic);
	try
		{
		ic.setDimensions(width,height);
		ic.setColorModel(colorModel);
		sendTo(ic);
		}
	catch(Exception ee)
		{
		// A failure while sending reports IMAGEERROR to that consumer, which stays registered.
		ic.imageComplete(ImageConsumer.IMAGEERROR);
		}
	}
public final Image 	getImage()
	{
	return image;
	}

/**
 * send the pixel buffer to all registered consumers.
 */
public final synchronized void flush()
	{
	// Synchronized like add and remove, so the list cannot change during the loop.
	int len = consumers.size();
        for (int i = 0; i < len; ++i)
                sendTo((ImageConsumer)consumers.elementAt(i));
	// Cleared even though the whole clip area is sent.
	dirtyRect = null;
	}
/**
 * Copies only width*height entries into a fresh array and copies the clip. Origin, renderer and
 * dirty area take the constructor defaults.
 */
public final Object 	clone()
	{
	int[] cp = new int[width * height];
	System.arraycopy(pixels,0,cp,0,cp.length);
	PixelCanvas clone = new PixelCanvas(cp,width,height);
	clone.clipLeft = clipLeft;
	clone.clipTop = clipTop;
	clone.clipRight = clipRight;
	clone.clipBottom = clipBottom;
	return clone;
	}
/**
 * Gets the width value.
 * @return  this value.
 */
public int getWidth()
	{
	return width;
	}

}
