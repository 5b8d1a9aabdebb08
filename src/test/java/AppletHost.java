/*
 * Stands in for the browser around an applet under test: it supplies the stub and context an
 * applet asks its host for, all pointing at the working folder, and places the applet in a frame
 * so it can be sized and initialised. Its get and set reach any declared field, private or
 * inherited, by reflection, so tests can read and steer state the applet does not expose.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Test helper: hands an applet the code-base folder, where the tests run, as its host would, and reaches its
 * private state.
 */
public class AppletHost implements AppletStub, AppletContext
{
	private final URL base;

	private AppletHost() throws Exception
	{
		// File.toURI ends a folder's URL with a slash, so relative names resolve inside the
		// working folder.
		base = new File("").getAbsoluteFile().toURI().toURL();
	}

	public static <A extends Applet> A host(A applet, int width, int height) throws Exception
	{
		applet.setStub(new AppletHost());
		Frame frame = new Frame();
		frame.setLayout(null);
		frame.add(applet);
		// addNotify gives the frame and applet their native peers without showing the window,
		// which AWT needs before the applet can create images.
		frame.addNotify();
		applet.setSize(width, height);
		// init runs after setSize so the applet sees its final size; start is left to the caller.
		applet.init();
		return applet;
	}

	public static Object get(Object o, String name) throws Exception
	{
		return field(o, name).get(o);
	}

	public static void set(Object o, String name, Object value) throws Exception
	{
		field(o, name).set(o, value);
	}

	private static Field field(Object o, String name) throws Exception
	{
		// Walks up from the object's own class, so a private field declared in a superclass is
		// found too.
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e)
			{
				// Only once the search has reached the top of the hierarchy is the miss rethrown.
				if (c.getSuperclass() == null) throw e;
			}
		}
	}

	public boolean isActive() { return true; }
	public URL getDocumentBase() { return base; }
	public URL getCodeBase() { return base; }
	/**
	 * Every parameter reads as absent.
	 */
	public String getParameter(String name) { return null; }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { }

	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().createImage(url); }
	public AudioClip getAudioClip(URL url) { return null; }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return null; }
	public void showDocument(URL url) { }
	public void showDocument(URL url, String target) { }
	public void showStatus(String status) { }
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return null; }
}
