package js.applet.graphics;

import js.applet.AutoUpdate;
import js.applet.AutoUpdateGraphics;

/**
 * Stand-in for the full-screen DirectX surface of the old Microsoft VM, which cannot be had on
 * today's Java. test() answers false and the constructor throws, so AutoUpdate prints "DirectX
 * not available" and keeps drawing through AWT.
 */
public class DirectXGraphics implements AutoUpdateGraphics
{
	public static boolean test()
	{
		return false;
	}

	public DirectXGraphics()
	{
		throw new UnsupportedOperationException("DirectX not available");
	}

	public void setAutoUpdateGraphics(AutoUpdate au)
	{
	}

	public void dispose()
	{
	}

	public int getNumberOfBuffers()
	{
		return 1;
	}
}
