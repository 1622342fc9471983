/*
 * Tests the console screen applet nwscreen against the StubScreens held by the server. Some tests
 * open it in a window and compare its screenBuffer, and the pixels captured with Robot, with the
 * cells the server serves. Others drive a bare nwscreen to check that a reply arriving in pieces
 * is read whole and that keys are turned into %-escapes. Screens are changed either by calling
 * screens.request directly or by pressing the applet's buttons. waitFor polls for each expected
 * state for up to ten seconds.
 */
import java.awt.Button;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class nwscreenTest {
	private final AppletStage stage;

	public nwscreenTest() throws Exception {
		stage = new AppletStage();
	}

	@After
	public void close() {
		stage.close();
	}

	private nwscreen open() throws Exception {
		nwscreen screen = (nwscreen) stage.open("nwscreen", "serverName=server2", "screen=0", "fontSize=12");
		// Cell positions are computed from fontWidth, so the test waits for it to be nonzero
		// before reading any cell.
		AppletStage.waitFor("the first screen", () -> screen.fontWidth != 0);
		return screen;
	}

	/** The cells the server serves now, after the header. */
	private String serverCells() throws Exception {
		// ISO-8859-1 maps each byte to the char of the same value, so a box code such as 205 stays
		// 205.
		String full = new String(stage.server.screens.request("FULL", ""), "ISO-8859-1");
		int at = 0;
		// Skips the four slash-ended header fields; for the list, "2/1/4/19/" leaves at just past
		// the fourth slash.
		for (int field = 0; field < 4; field++)
			at = full.indexOf('/', at) + 1;
		return full.substring(at);
	}

	private static BufferedImage cell(nwscreen screen, int row, int column) throws Exception {
		Point at = screen.getLocationOnScreen();
		// Cell row r, column c is captured one cell in size at 1 + c*fontWidth across and
		// buttonRowHeight + r*fontHeight down from the applet's corner.
		return new Robot().createScreenCapture(new Rectangle(at.x + 1 + column * screen.fontWidth,
				at.y + row * screen.fontHeight + screen.buttonRowHeight, screen.fontWidth, screen.fontHeight));
	}

	/** Whether a row of the image is the colour from edge to edge, as a line drawn across the cell. */
	private static boolean lineAcross(BufferedImage cell, Color colour) {
		for (int y = 0; y < cell.getHeight(); y++) {
			int x = 0;
			// Counts exactly matching pixels from the left; reaching the width means the whole row
			// matched.
			while (x < cell.getWidth() && cell.getRGB(x, y) == colour.getRGB())
				x++;
			if (x == cell.getWidth())
				return true;
		}
		return false;
	}

	private static boolean any(BufferedImage image, Color colour) {
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if (image.getRGB(x, y) == colour.getRGB())
					return true;
		return false;
	}

	/** The start of the notice's first line, left of the screen list's box. */
	private static BufferedImage notice(nwscreen screen) throws Exception {
		Point at = screen.getLocationOnScreen();
		// A fixed rectangle, so it relies on the fontSize=12 layout that open uses.
		return new Robot().createScreenCapture(new Rectangle(at.x + 50, at.y + 88, 60, 14));
	}

	@Test
	public void serverCellsPaintWithBoxLinesAndGuiScreenPaintsNoticeUntilLeft() throws Exception {
		// CTRLESC makes LIST current before the applet opens, so the first screen it shows is the
		// list.
		stage.server.screens.request("CTRLESC", "");
		final nwscreen screen = open();
		final String cells = serverCells();
		// cells.length is 25*80*2 = 4000, the same as the whole buffer the comparison covers.
		AppletStage.waitFor("the screen list", () -> new String(screen.screenBuffer, 0, cells.length()).equals(cells));
		// Row 3 is the list box's top edge: code 205, a double line in white on blue.
		assertEquals(205, cells.charAt((3 * 80 + 20) * 2));
		// Column 20 lies inside the box, which spans columns 16 to 63; a white row from edge to
		// edge means a line was drawn across the cell.
		AppletStage.waitFor("a line drawn across the cell", () -> lineAcross(cell(screen, 3, 20), Color.white));

		// Two NEXTs step from index 1 (LIST) to 3 (GUI), whose time signature is served as 0.
		stage.server.screens.request("NEXT", "");
		stage.server.screens.request("NEXT", "");
		AppletStage.waitFor("the notice", () -> screen.timeSignature == 0 && any(notice(screen), Color.white));

		// Back on the list, whose handle was the one last painted, every cell is painted again.
		stage.server.screens.request("PREV", "");
		stage.server.screens.request("PREV", "");
		// The white text must be gone, and the list's blue must be showing in the same area.
		AppletStage.waitFor("the list again", () -> !any(notice(screen), Color.white) && any(notice(screen), Color.blue));
	}

	@Test
	public void screenReplyArrivingInPiecesIsReadWhole() throws Exception {
		// The reply is taken once, then served by a separate server in two writes with a 300 ms
		// pause, so the applet's first read can get only the first 1000 bytes.
		final byte[] reply = stage.server.screens.request("FULL", "");
		HttpServer pieces = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		pieces.createContext("/", exchange -> {
			// The full length is sent up front, so the body stays one response across both writes.
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply, 0, 1000);
			out.flush();
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			out.write(reply, 1000, reply.length - 1000);
			out.close();
		});
		pieces.start();
		nwscreen screen = new nwscreen();
		// No init runs, so the buffers are set by hand; 4096 holds the 4000 cell bytes plus the
		// header.
		screen.readBytesBuffer = new byte[4096];
		screen.readCharsBuffer = new char[4096];
		screen.screenInputURL = new URL("http://localhost:" + pieces.getAddress().getPort() + "/");
		// Called on the test thread, so the read has finished before the server stops.
		screen.ScreenUpdate();
		pieces.stop(0);
		// Every byte of the reply must be in readCharsBuffer, one char per byte.
		assertEquals(new String(reply, "ISO-8859-1"), new String(screen.readCharsBuffer, 0, reply.length));
	}

	private static void type(nwscreen screen, char key, int modifiers) {
		// A KEY_TYPED event with VK_UNDEFINED carries only its char and modifiers.
		screen.dispatchEvent(new KeyEvent(screen, KeyEvent.KEY_TYPED, System.currentTimeMillis(), modifiers,
				KeyEvent.VK_UNDEFINED, key));
	}

	@Test
	public void typedKeysReachTheServerScreen() throws Exception {
		final nwscreen screen = open();
		AppletStage.waitFor("the keyboard focus", () -> screen.isFocusOwner());
		type(screen, 'D', InputEvent.SHIFT_MASK);
		// Enter ends "Dir" and starts a new prompt line; the backspace removes d, leaving "a/b c".
		for (char key : "ir\na/b cd\b".toCharArray())
			type(screen, key, 0);
		final StubScreens.Screen console = stage.server.screens.screens[0];
		// lines.toString prints the list in brackets, hence the trailing "]".
		AppletStage.waitFor("the typed lines", () -> console.lines.toString().endsWith("SERVER:Dir, SERVER:a/b c]"));
		// 4000 is 25 rows by 80 columns by two bytes.
		AppletStage.waitFor("the typed line painted", () -> serverCells().equals(new String(screen.screenBuffer, 0, 4000)));
	}

	private static void press(nwscreen screen, Button button) {
		// Dispatched straight to the button, so no click position or focus is needed.
		button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
	}

	@Test
	public void screenButtonsChangeTheServedScreen() throws Exception {
		final nwscreen screen = open();
		final StubScreens screens = stage.server.screens;
		// Each button is expected to move the server's current screen as CTRLESC, NEXT, PREV,
		// CTRLALTESC and TITLE would.
		press(screen, screen.scrListButton);
		AppletStage.waitFor("Screen List", () -> screens.current == StubScreens.LIST);
		press(screen, screen.nextButton);
		AppletStage.waitFor(">>", () -> screens.current == StubScreens.EMERGENCY);
		press(screen, screen.prevButton);
		AppletStage.waitFor("<<", () -> screens.current == StubScreens.LIST);
		press(screen, screen.emergencyButton);
		AppletStage.waitFor("Emergency Console", () -> screens.current == StubScreens.EMERGENCY);
		press(screen, screen.titleButton);
		// TITLE toggles title on the current screen, which is EMERGENCY at this point.
		AppletStage.waitFor("Title Bar", () -> screens.screens[StubScreens.EMERGENCY].title);
	}

	@Test
	public void fontButtonsOpenTheScreenInANewWindowAndCloseThisOne() throws Exception {
		final nwscreen screen = open();
		int closed = AppletStage.count("window.close()");
		press(screen, screen.fontPlusButton);
		// Font + asks for size 13, one above fontSize=12, and Font - asks for 11, one below it.
		AppletStage.waitFor("Font +", () -> AppletStage.printed().contains(
				"window.open('/ServerScreens/NWSCRAPP/1/FONT/13', 'server2_NWScreen_Applet13', 'width=670,height=480')\n"));
		press(screen, screen.fontMinusButton);
		AppletStage.waitFor("Font -", () -> AppletStage.printed().contains(
				"window.open('/ServerScreens/NWSCRAPP/1/FONT/11', 'server2_NWScreen_Applet11', 'width=670,height=430')\n"));
		// Each font button is expected to close this window once.
		assertEquals(closed + 2, AppletStage.count("window.close()"));
	}

	@Test
	public void keysBecomeEscapes() {
		nwscreen screen = new nwscreen();
		// No init runs, so the input buffer is set by hand.
		screen.screenInputBuffer = new StringBuffer();
		screen.keyTyped(new KeyEvent(screen, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'a'));
		screen.keyTyped(new KeyEvent(screen, KeyEvent.KEY_TYPED, 0, InputEvent.SHIFT_MASK, KeyEvent.VK_UNDEFINED, 'A'));
		screen.keyTyped(new KeyEvent(screen, KeyEvent.KEY_TYPED, 0, InputEvent.CTRL_MASK, KeyEvent.VK_UNDEFINED, (char) 3));
		for (char key : " /\n\b\u001b".toCharArray())
			screen.keyTyped(new KeyEvent(screen, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, key));
		// Each typed key becomes %code%mods: 'a' gives %61%00, shifted 'A' gives %41%01, control
		// code 3 gives %03%04, space gives %20%00, '/' gives %04%00, Enter gives %01%02%00,
		// backspace gives %01%04%00 and Esc gives %01%03%00.
		assertEquals("%61%00%41%01%03%04%20%00%04%00%01%02%00%01%04%00%01%03%00", screen.screenInputBuffer.toString());

		screen.screenInputBuffer.setLength(0);
		int[][] pressed = {{KeyEvent.VK_DELETE, 0}, {KeyEvent.VK_LEFT, 0}, {KeyEvent.VK_F1, 0},
				{KeyEvent.VK_F12, InputEvent.SHIFT_MASK}, {KeyEvent.VK_F3, InputEvent.CTRL_MASK}, {KeyEvent.VK_F5, 0}};
		for (int[] key : pressed)
			screen.keyPressed(new KeyEvent(screen, KeyEvent.KEY_PRESSED, 0, key[1], key[0], KeyEvent.CHAR_UNDEFINED));
		// Delete gives %01%05%00, Left gives %01%0A%00, F1 gives %02%01%00, shifted F12 gives
		// %02%16%01 and ctrl F3 gives %02%17%04; F5 adds nothing.
		assertEquals("%01%05%00%01%0A%00%02%01%00%02%16%01%02%17%04", screen.screenInputBuffer.toString());
	}
}
