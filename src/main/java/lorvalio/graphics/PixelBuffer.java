/*
 * Keeps 32-bit RGB pixel arrays and serves them as its own AWT image producer, so the Image made
 * in each constructor shows the display buffer. Callers write through drawPixels, call swapBuffers
 * when two buffers exist, then call draw or drawSized, which push the display buffer to every
 * registered consumer before painting. A consumer registered through startProduction or
 * addConsumer gets the dimensions, the color model and the current pixels at once.
 */
package lorvalio.graphics;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.util.Vector;

public final class PixelBuffer
  implements ImageProducer
{
  private Image image;
  private final Vector consumers = new Vector();
  /**
   * Red, green and blue masks with an alpha mask of zero, so consumers ignore the top byte of
   * every pixel.
   */
  private final ColorModel colorModel = new DirectColorModel(32, 16711680, 65280, 255, 0);
  public int offset;
  public int width;
  public int height;
  public int scanline;
  /**
   * Slot 0 always holds an array, slot 1 only in the double-buffered constructor; displayIndex
   * picks what consumers receive, drawIndex what drawPixels and clear write.
   */
  private int[][] buffers = new int[2][];
  public int[] drawPixels;
  private int displayIndex;
  private int drawIndex;
  public final Rectangle bounds = new Rectangle(0, 0, 0, 0);

  public final void draw(Graphics graphics, int x, int y, ImageObserver observer)
  {
    deliverToConsumers();
    graphics.drawImage(this.image, x, y, null);
  }

  public PixelBuffer(int width, int height, int[] pixels)
  {
    this.buffers[0] = pixels;
    this.width = width;
    this.height = height;
    this.offset = 0;
    this.scanline = width;
    this.image = Toolkit.getDefaultToolkit().createImage(this);
    this.bounds.width = width;
    this.bounds.height = height;
    this.displayIndex = 0;
    this.drawIndex = 0;
    // Both indices are 0, so the swap leaves them at 0 and drawPixels is the caller's array, the
    // same one consumers are sent.
    swapBuffers();
  }

  public PixelBuffer(int width, int height)
  {
    this.buffers[0] = new int[width * height];
    this.width = width;
    this.height = height;
    this.offset = 0;
    this.scanline = width;
    this.image = Toolkit.getDefaultToolkit().createImage(this);
    this.bounds.width = width;
    this.bounds.height = height;
    this.displayIndex = 0;
    this.drawIndex = 0;
    swapBuffers();
  }

  public PixelBuffer(int width, int height, boolean doubleBuffered)
  {
    if (doubleBuffered)
    {
      this.buffers[0] = new int[width * height];
      this.buffers[1] = new int[width * height];
      this.displayIndex = 1;
      this.drawIndex = 0;
    }
    else
    {
      this.buffers[0] = new int[width * height];
      this.displayIndex = 0;
      this.drawIndex = 0;
    }
    this.width = width;
    this.height = height;
    this.offset = 0;
    this.scanline = width;
    this.image = Toolkit.getDefaultToolkit().createImage(this);
    this.bounds.width = width;
    this.bounds.height = height;
    // Starting from draw 0 and display 1, the swap gives draw 1 and display 0, so drawPixels is
    // buffers[1] while consumers get buffers[0]; single-buffered, both stay 0.
    swapBuffers();
  }

  public PixelBuffer(int width, int height, int marginX, int marginY, int offset)
  {
    this(width, height);
    // Bounds shrink by the margins; consumers get the bounds' size, starting at offset.
    int boundsWidth = width - marginX;
    int boundsHeight = height - marginY;
    this.offset = offset;
    // scanline keeps the full width from this(width, height), so with width 100 and marginX 10,
    // each row sends 90 pixels but steps 100 entries.
    this.bounds.width = boundsWidth;
    this.bounds.height = boundsHeight;
  }

  public final void drawSized(Graphics graphics, int x, int y, int drawWidth, int drawHeight, ImageObserver observer)
  {
    deliverToConsumers();
    graphics.drawImage(this.image, x, y, drawWidth, drawHeight, null);
  }

  // Exchanges the draw and display buffer indices.
  public void swapBuffers()
  {
    // XOR swap of the two ints with no temporary; equal indices come out unchanged.
    this.drawIndex ^= this.displayIndex;
    this.displayIndex ^= this.drawIndex;
    this.drawIndex ^= this.displayIndex;
    this.drawPixels = this.buffers[this.drawIndex];
  }

  public final void requestTopDownLeftRightResend(ImageConsumer consumer)
  {
  }

  private final void sendPixels(ImageConsumer consumer)
  {
    // SINGLEFRAME is not set, so consumers expect further frames.
    consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS);
    consumer.setPixels(0, 0, this.bounds.width, this.bounds.height, this.colorModel, this.buffers[this.displayIndex], this.offset, this.scanline);
    consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
  }

  public final synchronized boolean isConsumer(ImageConsumer consumer)
  {
    return this.consumers.contains(consumer);
  }

  public final synchronized void removeConsumer(ImageConsumer consumer)
  {
    this.consumers.removeElement(consumer);
  }

  public final void startProduction(ImageConsumer consumer)
  {
    addConsumer(consumer);
  }

  public final Image getImage()
  {
    return this.image;
  }

  public final synchronized void addConsumer(ImageConsumer consumer)
  {
    // A null or already registered consumer is ignored, so startProduction on a known consumer
    // sends nothing new.
    if ((consumer != null) && (!isConsumer(consumer)))
    {
      this.consumers.addElement(consumer);
      try
      {
        consumer.setDimensions(this.bounds.width, this.bounds.height);
        consumer.setColorModel(this.colorModel);
        sendPixels(consumer);
      }
      catch (Exception e)
      {
        // Any failure while sending dimensions, color model or pixels is reported to the consumer
        // as an image error.
        consumer.imageComplete(ImageConsumer.IMAGEERROR);
      }
    }
  }

  public final void clear(int color)
  {
    int count = this.width * this.height;
    for (int index = 0; index < count; index++)
      this.buffers[this.drawIndex][index] = color;
  }

  public final synchronized void deliverToConsumers()
  {
    // Holds the object's lock, shared with addConsumer and removeConsumer, while walking the list.
    for (int index = 0; index < this.consumers.size(); index++)
      sendPixels((ImageConsumer)this.consumers.elementAt(index));
  }
}
