import java.applet.Applet;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;

/**
 * Joins the applets as their program does: the server stand-in on a free port, each applet opened
 * in the host stand-in against it, and what they all print kept for the tests to read.
 */
class AppletStage {
	/**
	 * System.out is replaced once, when the class loads, so prints from every applet, host and
	 * server in every test land in this one buffer. Tests therefore compare counts taken before
	 * and after a step.
	 */
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	static {
		System.setOut(new PrintStream(printed, true));
	}

	final StubServer server;
	private final List<Applet> applets = new ArrayList<Applet>();

	AppletStage() throws Exception {
		// Port 0 lets the system pick a free port. The status starts at 1 (green).
		server = new StubServer(0, 1);
	}

	URL base() throws Exception {
		return new URL("http://localhost:" + server.port + "/");
	}

	Applet open(String appletClass, String... parameters) throws Exception {
		// The order AppletHost.open reads: applet class, code base, then name=value parameters.
		String[] args = new String[parameters.length + 2];
		args[0] = appletClass;
		args[1] = base().toString();
		System.arraycopy(parameters, 0, args, 2, parameters.length);
		Applet applet = AppletHost.open(args);
		applets.add(applet);
		return applet;
	}

	/** Closes the windows as a person would, then stops the server. */
	void close() {
		for (Applet applet : applets) {
			// The host added the applet straight to its Frame, so the parent is that window.
			Frame frame = (Frame) applet.getParent();
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		}
		server.stop();
	}

	static String printed() {
		return printed.toString();
	}

	static int count(String text) {
		String all = printed();
		int count = 0;
		// The search resumes at at + 1, so overlapping matches are counted too.
		for (int at = all.indexOf(text); at >= 0; at = all.indexOf(text, at + 1))
			count++;
		return count;
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Gives up after 10 seconds, checking every 50 ms.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/** The colour on the screen at x, y inside the applet, as a person sees it. */
	static Color pixel(Applet applet, int x, int y) throws Exception {
		Point at = applet.getLocationOnScreen();
		return new Robot().getPixelColor(at.x + x, at.y + y);
	}

	static boolean near(Color a, Color b) {
		// Each channel may differ by up to 15, so a slightly shifted screen colour still matches.
		return Math.abs(a.getRed() - b.getRed()) < 16 && Math.abs(a.getGreen() - b.getGreen()) < 16
				&& Math.abs(a.getBlue() - b.getBlue()) < 16;
	}
}
