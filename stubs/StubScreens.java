/*
 * Part of the server stand-in (StubServer): the managed server's console screens, held in memory.
 * A system console and an emergency console take the keys typed at their input line, a screen list
 * is drawn with box lines, and one screen stands for a graphical one (time signature 0).
 *
 * FULL replies "handle/time signature/cursor row/cursor column/" and then two bytes a cell of the
 * 80x25 screen, the character and its attribute (low four bits foreground, high four background).
 */
import java.util.ArrayList;
import java.util.List;

class StubScreens {
	static final int ROWS = 25;
	static final int COLS = 80;
	static final int LIST = 1;
	static final int EMERGENCY = 2;
	static final int GUI = 3;

	/** One screen; only the consoles have lines, the last one the input line. */
	static class Screen {
		final int handle;
		final String name;
		final String prompt;
		final int attribute;
		final List<StringBuilder> lines = new ArrayList<StringBuilder>();
		boolean title;
		int time = 1;

		Screen(int handle, String name, String prompt, int attribute, String greeting) {
			this.handle = handle;
			this.name = name;
			this.prompt = prompt;
			this.attribute = attribute;
			if (prompt != null) {
				lines.add(new StringBuilder(greeting));
				lines.add(new StringBuilder(prompt));
			}
		}
	}

	final Screen[] screens = {
		new Screen(1, "System Console", "SERVER:", 0x07, "Console stand-in: type a line and press Enter."),
		new Screen(2, "Current Screens", null, 0x1F, null),
		new Screen(3, "Emergency Console", "EMERGENCY:", 0x4F, "Emergency console stand-in."),
		new Screen(4, "Graphical Console", null, 0x07, null),
	};
	int current = 0;

	/** Carries out one request under the screen path; only FULL replies with anything. */
	synchronized byte[] request(String action, String rest) {
		Screen screen = screens[current];
		if (action.equals("FULL"))
			return full(screen);
		else if (action.equals("PREV"))
			current = (current + screens.length - 1) % screens.length;
		else if (action.equals("NEXT"))
			current = (current + 1) % screens.length;
		else if (action.equals("CTRLESC"))
			current = LIST;
		else if (action.equals("CTRLALTESC"))
			current = EMERGENCY;
		else if (action.equals("TITLE")) {
			screen.title = !screen.title;
			screen.time++;
		} else if (action.equals("INPUT") && screen.prompt != null) {
			type(screen, rest);
			screen.time++;
		}
		return new byte[0];
	}

	/**
	 * Keys come as %-escapes: %01%code%mm a special key, %02%n%mm a function key, %04%mm a slash,
	 * and %hex%mm any other character. Keys of no use here are skipped.
	 */
	private void type(Screen screen, String keys) {
		String[] codes = keys.split("%");
		StringBuilder line = screen.lines.get(screen.lines.size() - 1);
		for (int i = 1; i < codes.length; i += 2) {
			int code = hex(codes[i]);
			if (code == 1 || code == 2) {
				int special = i + 1 < codes.length ? hex(codes[++i]) : -1;
				if (code == 1 && special == 2) {
					line = new StringBuilder(screen.prompt);
					screen.lines.add(line);
					if (screen.lines.size() > ROWS)
						screen.lines.remove(0);
				} else if (code == 1 && special == 4 && line.length() > screen.prompt.length()) {
					line.setLength(line.length() - 1);
				}
				continue;
			}
			if (code == 4)
				code = '/';
			if ((code >= 0x20 && code < 0x7F || code >= 0xA0 && code <= 0xFF) && line.length() < COLS - 1)
				line.append((char) code);
		}
	}

	private static int hex(String code) {
		try {
			return Integer.parseInt(code, 16);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private byte[] full(Screen screen) {
		byte[] cells = new byte[ROWS * COLS * 2];
		for (int row = 0; row < ROWS; row++)
			put(cells, row, 0, String.format("%" + COLS + "s", ""), screen.attribute);
		int top = screen.title ? 1 : 0;
		int cursorRow = 4;
		int cursorColumn = 19;
		if (screen.prompt != null) {
			int first = Math.max(0, screen.lines.size() - (ROWS - top));
			for (int i = first; i < screen.lines.size(); i++)
				put(cells, top + i - first, 0, screen.lines.get(i).toString(), screen.attribute);
			cursorRow = top + screen.lines.size() - 1 - first;
			cursorColumn = screen.lines.get(screen.lines.size() - 1).length();
		} else if (screen == screens[LIST]) {
			drawList(cells);
		}
		if (screen.title) {
			StringBuilder title = new StringBuilder(" " + screen.name + "   screen " + screen.handle);
			while (title.length() < COLS)
				title.append(' ');
			put(cells, 0, 0, title.toString(), 0x70);
		}
		int time = screen == screens[GUI] ? 0 : screen.time;
		String header = screen.handle + "/" + time + "/" + cursorRow + "/" + cursorColumn + "/";
		byte[] reply = new byte[header.length() + cells.length];
		for (int i = 0; i < header.length(); i++)
			reply[i] = (byte) header.charAt(i);
		System.arraycopy(cells, 0, reply, header.length(), cells.length);
		return reply;
	}

	/** The screen list: a double-lined box of the screens, a single-lined box of help, a shadow. */
	private void drawList(byte[] cells) {
		int left = 16;
		int width = 48;
		int bottom = 4 + screens.length + 4;
		put(cells, 3, left, box(201, 205, 187, width), 0x1F);
		put(cells, 3, left + 16, " Current Screens ", 0x1F);
		for (int i = 0; i < screens.length; i++) {
			put(cells, 4 + i, left, box(186, ' ', 186, width), 0x1F);
			put(cells, 4 + i, left + 3, screens[i].handle + ". " + screens[i].name, 0x1E);
		}
		int row = 4 + screens.length;
		put(cells, row, left, box(204, 205, 185, width), 0x1F);
		put(cells, row + 1, left, "\u00ba " + box(218, 196, 191, width - 4) + " \u00ba", 0x1F);
		put(cells, row + 2, left, "\u00ba " + box(179, ' ', 179, width - 4) + " \u00ba", 0x1F);
		put(cells, row + 2, left + 4, "<< and >> step through the screens", 0x1B);
		put(cells, row + 3, left, "\u00ba " + box(192, 196, 217, width - 4) + " \u00ba", 0x1F);
		put(cells, bottom, left, box(200, 205, 188, width), 0x1F);
		for (int i = 4; i <= bottom + 1; i++)
			put(cells, i, left + width, "\u00b0", 0x08);
		put(cells, bottom + 1, left + 1, box(176, 176, 176, width), 0x08);
	}

	private static String box(int first, int middle, int last, int width) {
		StringBuilder line = new StringBuilder().append((char) first);
		while (line.length() < width - 1)
			line.append((char) middle);
		return line.append((char) last).toString();
	}

	private static void put(byte[] cells, int row, int column, String text, int attribute) {
		for (int i = 0; i < text.length() && column + i < COLS; i++) {
			int cell = (row * COLS + column + i) * 2;
			cells[cell] = (byte) text.charAt(i);
			cells[cell + 1] = (byte) attribute;
		}
	}
}
