/*
 * Stand-in for the browser's script bridge, which came with the Java plug-in that hosted the
 * applets. No browser runs here: eval prints the script it is given, one line each, on standard
 * output. Only what nwscreen calls is here.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {
	/** The window that holds the applet. */
	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	/** A named member of this object, such as the window's document. */
	public Object getMember(String member) {
		// Any name gives a new empty JSObject here; the real bridge returns that member's value.
		return new JSObject();
	}

	/** Prints the script the browser would run. */
	public Object eval(String script) {
		System.out.println(script);
		return null;
	}
}
