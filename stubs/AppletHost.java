import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Stands in for the web browser that hosted the applet: it gives GameEngine its page parameters
 * (Name=Value arguments), code base (the folder holding gfx/ on the class path) and document base
 * (-DdocumentBase=url, default the code base), shows it in a Frame and calls init() and start().
 * Pages and status texts the applet asks the browser to show are printed.
 */
@SuppressWarnings({"deprecation", "removal"})
public class AppletHost implements AppletStub, AppletContext
{
	final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	final URL codeBase, documentBase;
	Applet applet;

	AppletHost(String[] args) throws Exception
	{
		for(String a : args)
		{
			int i = a.indexOf('=');
			if(i > 0)
				params.put(a.substring(0, i), a.substring(i + 1));
			else
				System.err.println("AppletHost: ignoring argument " + a + " (expected Name=Value)");
		}

		URL res = AppletHost.class.getResource("/gfx/scoreboard.jpg");
		codeBase = res != null ? new URL(res, "../") : new File("").getAbsoluteFile().toURI().toURL();
		String doc = System.getProperty("documentBase");
		documentBase = doc != null ? new URL(doc) : codeBase;
	}

	public static void main(String[] args) throws Exception
	{
		start(args);
	}

	/**
	 * Shows a GameEngine in a Frame, then calls init() and start(). The Frame is getParent() of
	 * the returned engine.
	 */
	static GameEngine start(String[] args) throws Exception
	{
		GameEngine engine = show(args);
		engine.init();
		engine.start();
		engine.requestFocusInWindow();
		return engine;
	}

	/**
	 * Puts a GameEngine with its stub into a visible Frame, without starting it.
	 */
	static GameEngine show(String[] args) throws Exception
	{
		AppletHost host = new AppletHost(args);
		GameEngine engine = new GameEngine();
		host.applet = engine;
		engine.setStub(host);

		Dimension size = new Dimension(540, 280);
		try
		{
			BufferedImage b = ImageIO.read(new URL(host.codeBase, "gfx/scoreboard.jpg"));
			size = new Dimension(b.getWidth(), b.getHeight());
		}
		catch(Exception e)
		{
			System.err.println("AppletHost: gfx/scoreboard.jpg not readable, using 540x280");
		}
		engine.setPreferredSize(size);
		engine.setFocusTraversalKeysEnabled(false);

		Frame frame = new Frame("racegame");
		frame.add(engine);
		frame.setResizable(false);
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				engine.stop();
				engine.destroy();
				frame.dispose();
				System.exit(0);
			}
		});
		frame.pack();
		frame.setLocationRelativeTo(null);
		// Visible before init(): createImage and getGraphics return null without a peer.
		frame.setVisible(true);
		return engine;
	}

	// AppletStub

	public boolean isActive() { return true; }
	public URL getDocumentBase() { return documentBase; }
	public URL getCodeBase() { return codeBase; }
	public String getParameter(String name) { return params.get(name); }
	public AppletContext getAppletContext() { return this; }

	public void appletResize(int width, int height)
	{
		applet.setPreferredSize(new Dimension(width, height));
		Frame f = (Frame) applet.getParent();
		if(f != null)
			f.pack();
	}

	// AppletContext

	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	public AudioClip getAudioClip(URL url) { return null; }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singleton(applet)); }
	public void showDocument(URL url) { showDocument(url, "_self"); }
	public void showDocument(URL url, String target) { System.out.println("showDocument " + url + " in " + target); }
	public void showStatus(String status) { System.out.println("showStatus " + status); }
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
