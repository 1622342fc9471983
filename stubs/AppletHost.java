/*
 * Stand-in for the applets' host, a browser with the Java plug-in: it does the browser's part and
 * no more. It creates the applet, hands it its parameters, code base and document base, shows it in
 * a window, and prints what the browser would show (documents and status text).
 *
 * Usage: AppletHost <applet class> <code base URL> [name=value ...]
 * width= and height= size the applet (700x500 when not given).
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

public class AppletHost extends WindowAdapter implements AppletStub, AppletContext {
	private final Applet applet;
	private final URL base;
	private final Map<String, String> parameters = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private boolean active;

	private AppletHost(Applet applet, URL base) {
		this.applet = applet;
		this.base = base;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("Usage: AppletHost <applet class> <code base URL> [name=value ...]");
			System.exit(2);
		}
		open(args);
	}

	/** Opens the applet in a window, as the browser loads a page holding it; returns the applet. */
	public static Applet open(String... args) throws Exception {
		Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		AppletHost host = new AppletHost(applet, new URL(args[1]));
		for (int i = 2; i < args.length; i++) {
			int equals = args[i].indexOf('=');
			host.parameters.put(args[i].substring(0, equals), args[i].substring(equals + 1));
		}
		applet.setStub(host);
		applet.setPreferredSize(new Dimension(host.size("width", 700), host.size("height", 500)));

		Frame frame = new Frame(args[0]);
		frame.addWindowListener(host);
		frame.add(applet);
		frame.pack();
		applet.init();
		frame.setVisible(true);
		host.active = true;
		applet.start();
		return applet;
	}

	private int size(String name, int otherwise) {
		String value = parameters.get(name);
		return value == null ? otherwise : Integer.parseInt(value);
	}

	@Override
	public void windowClosing(WindowEvent e) {
		active = false;
		applet.stop();
		applet.destroy();
		e.getWindow().dispose();
	}

	// AppletStub

	public boolean isActive() {
		return active;
	}

	public URL getDocumentBase() {
		return base;
	}

	/**
	 * Same URL as the document base, whereas a browser gives the directory the applet's code came
	 * from.
	 */
	public URL getCodeBase() {
		return base;
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
		applet.setSize(width, height);
	}

	// AppletContext

	/** Loads the image at once, so that it shows later even when the server has gone since. */
	public Image getImage(URL url) {
		try {
			return ImageIO.read(url);
		} catch (IOException e) {
			System.out.println("image not loaded: " + url);
			return null;
		}
	}

	/**
	 * Always null here, whereas a browser loads the clip.
	 */
	public AudioClip getAudioClip(URL url) {
		return null;
	}

	/**
	 * Always null, even for this applet, whereas a browser finds applets on the page by name.
	 */
	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	public void showDocument(URL url) {
		System.out.println("showDocument: " + url);
	}

	public void showDocument(URL url, String target) {
		System.out.println("showDocument: " + url + " in " + target);
	}

	public void showStatus(String status) {
		System.out.println("showStatus: " + status);
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.<String>emptyList().iterator();
	}
}
