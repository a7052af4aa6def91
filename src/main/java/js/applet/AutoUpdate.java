/*
 * Runs a background thread, started by init, that checks whether DirectX graphics can be used,
 * calls onReady, sets ready and then loops until destroy sets stopped. When no AutoUpdateGraphics
 * is active, each pass pauses, calls prepareFrame and paints through getGraphics and update; when
 * directXEnabled is set, it tries a DirectXGraphics instead and drops it again once the flag is
 * cleared. Subclasses supply the drawing through the empty hooks, with paintReady used after ready
 * and paintFallback before.
 */
package js.applet;

import java.applet.Applet;
import java.awt.Graphics;

import js.applet.graphics.DirectXGraphics;
import app.system.Sleeper;

public class AutoUpdate extends Applet implements Runnable
{
private volatile AutoUpdateGraphics graphics = null;
private volatile boolean stopped = false;
private Thread thread = null;


public boolean directXEnabled = false;
private boolean directXAvailable = false;
int counter = 0;
Sleeper timer;

public	boolean isDirectXAvailable()
	{
	return directXAvailable;
	}

public 	void onReady(){}	

public boolean skipUpdate(Graphics g)
	{
	return false;
	}

boolean ready = false;

private boolean painting = false;


/**
 * The painting flag drops a paint that starts while another is in progress; run also waits on it
 * after setting ready.
 */
public final void paint(Graphics g)
	{
	if (!painting)
		{
		painting = true;
		if (ready)
			paintReady(g);
		else
			paintFallback(g);
		painting = false;
		}
	}

public void	destroy()
	{
	try
		{
		stopped = true;
		thread.interrupt();
		graphics.dispose();
		graphics = null;
		}
	catch(Throwable e){}
	System.out.println("destroy");
	}

public void onGraphicsReady()
	{
	}

public int getNumberOfBuffers()
	{
	if (graphics != null)
		return graphics.getNumberOfBuffers();
	return 1;
	}

final public void update(Graphics g)
	{
	if (ready && skipUpdate(g))
		return;

	paint(g);
	}

public 	void 	enableDirectX()
	{
	directXEnabled = true;
	timer.wake();
	}

public 	void disableDirectX()
	{
	directXEnabled = false;
	timer.wake();
	}

public 	void 	paintFallback(Graphics g)
	{
	}

public void onInit()
	{
	}


public void run()
	{
	try
		{
		try
			{
			directXAvailable = DirectXGraphics.test();
			}
		catch(Throwable e)
			{	
			directXAvailable = false;
			}

		repaint();

		onReady();

		// Set before the wait, so the repaint that follows goes to paintReady and not
		// paintFallback.
		ready = true;
		while (painting)
			try{Thread.currentThread().sleep(100);}
			catch (InterruptedException ee){}
		repaint();			

		timer = new Sleeper(thread);

		while (!stopped)
			{
			if (graphics == null)
				{			
				if (directXEnabled)
					try	
						{
						graphics = new DirectXGraphics();
						graphics.setAutoUpdateGraphics(this);
						onGraphicsReady();
						// Loops again at once; with graphics now set, the else branch below pauses
						// 500 per pass while DirectX stays enabled.
						continue;
						}
					catch(Throwable e)
						{
						System.out.println("DirectX not available");
						graphics = null;
						// Clearing the flag keeps later passes on the getGraphics frame path
						// instead of retrying DirectX.
						directXEnabled = false;
						}			
		
				timer.pause(10);
				prepareFrame();

				Graphics g = getGraphics();
				update(g);				
				g.dispose();
				}
			else
				{
				// Disabling DirectX disposes the graphics and returns the loop to painting each
				// frame through getGraphics.
				if (!directXEnabled)
					{
					graphics.dispose();
					graphics = null;
					requestFocus();
					onGraphicsReady();
					}
				else
					timer.pause(500);
				}
			}
		}
	catch(Throwable e)
		{
		System.out.println(e);
		}
	}

public 	void 	prepareFrame()
	{	
	}

public void init()
	{
	System.out.println("init");
	super.init();
	ready = false;
	setLayout(null);
	thread = new Thread(this);
	thread.start();
	onInit();
	}	

public void paintReady(Graphics g)
	{
	}
	

}
