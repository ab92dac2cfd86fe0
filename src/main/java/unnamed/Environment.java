package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Text service: the text table, a ring of scratch texts, formatting, paging and text drawing. */
final class Environment {
	private final Text[] texts;
	private final Text[] ring = new Text[8];
	private int next;
	private Text current;
	private Graphics g;
	private final Font[] fonts = {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE)
	};
	// The paged text element on screen: its text, the page shown and the page count.
	private String paged;
	private int page;
	private int pages;

	// Reads the text table, resource "texts": one "id=text" a line.
	Environment() {
		// The first pass finds the highest id to size the table. Ids may have gaps, which stay
		// null.
		Vector lines = lines("/texts");
		int count = 0;
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			// A line without '=' or with a non-numeric id throws here, which aborts construction.
			count = Math.max(count, Integer.parseInt(line.substring(0, line.indexOf('='))) + 1);
		}
		texts = new Text[count];
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			int cut = line.indexOf('=');
			// If an id appears twice, the later line wins.
			texts[Integer.parseInt(line.substring(0, cut))] = new Text(line.substring(cut + 1));
		}
		for (int i = 0; i < ring.length; i++) {
			// A scratch text stays valid until eight more scratchBuffer calls reuse it.
			ring[i] = new Text(64);
		}
		current = ring[0];
	}

	// The lines of a resource, without empty lines and '#' comments.
	static Vector lines(String name) {
		Vector lines = new Vector();
		try {
			InputStream in = Environment.class.getResourceAsStream(name);
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			for (int c = reader.read(); ; c = reader.read()) {
				// End of input flushes the last line even without a newline; trim removes a
				// trailing '\r'.
				if (c == -1 || c == '\n') {
					String s = line.toString().trim();
					if (s.length() > 0 && s.charAt(0) != '#') {
						lines.addElement(s);
					}
					line.setLength(0);
					if (c == -1) {
						break;
					}
				} else {
					line.append((char) c);
				}
			}
			reader.close();
		} catch (IOException e) {
			// Read failures are turned into an unchecked exception naming the resource.
			throw new RuntimeException(name + ": " + e.getMessage());
		}
		return lines;
	}

	// Stored text id; shared, callers never modify it.
	public final Text text(int id) {
		return texts[id];
	}

	// The next Text of the ring, cleared, made current.
	public final Text scratchBuffer() {
		current = ring[next];
		next = (next + 1) % ring.length;
		current.setLength(0);
		return current;
	}

	// Appends template to out with each \N replaced by decimal args[N].
	public final void format(Text out, Text template, int[] args) {
		String[] values = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			values[i] = String.valueOf(args[i]);
		}
		Text.fill(out, template.toString(), values);
	}

	public final void appendTextId(int id) {
		// Appends to the text last handed out by scratchBuffer.
		current.append(texts[id]);
	}

	public final void append(Text t) {
		current.append(t);
	}

	public final void appendString(String s) {
		current.append(s);
	}

	public final void appendNumber(int n) {
		current.append(n);
	}

	public final void setText(String s) {
		current.setLength(0);
		current.append(s);
	}

	public final Text newText() {
		return new Text(32);
	}

	public final Text newText(String s) {
		return new Text(s);
	}

	// Moves the paged text element one page (dir = +1 or -1).
	public final void turnPage(int dir) {
		// With no pages laid out, the page stays 0.
		page = Math.max(0, Math.min(page + dir, pages - 1));
	}

	// A previous (-1) or next (+1) page exists.
	public final boolean canScroll(int dir) {
		return dir < 0 ? page > 0 : page < pages - 1;
	}

	// Appends "page/pages" of the paged text element.
	public final Text appendPageNumber(Text out) {
		// Pages are shown one-based.
		return out.append(page + 1).append("/").append(pages);
	}

	public final void drawFrame(int x0, int y0, int x1, int y1, int style) {
		g.setColor(0x000000);
		g.fillRect(x0, y0, x1 - x0, y1 - y0);
		g.setColor(0xFFFFFF);
		// The outline is one pixel smaller so it stays inside the filled box.
		g.drawRect(x0, y0, x1 - x0 - 1, y1 - y0 - 1);
	}

	public final void draw(Text t, int font, int x, int y, int anchor) {
		g.setFont(fonts[font]);
		g.setColor(0xFFFFFF);
		g.drawString(plain(t.toString()), x, y, anchor);
	}

	// The viewport changed: the paged text is laid out again.
	public final void refresh(int what) {
		// The next drawPage then treats its text as new and goes back to page 1.
		paged = null;
	}

	final void setGraphics(Graphics g) {
		this.g = g;
	}

	// Draws the page shown of a multi-line text wrapped into the box (x, y, w, h); a new text starts at page 1.
	final void drawPage(Text t, int font, int x, int y, int w, int h) {
		String s = plain(t.toString());
		// Redrawing the same text keeps the page; a different text starts over.
		if (!s.equals(paged)) {
			paged = s;
			page = 0;
		}
		Font f = fonts[font];
		Vector lines = new Vector();
		int start = 0;
		int end = 0;
		while (end < s.length()) {
			int space = s.indexOf(' ', end + 1);
			int stop = space < 0 ? s.length() : space;
			// Greedy word wrap: a single word wider than w still gets a line of its own.
			if (end > start && f.stringWidth(s.substring(start, stop)) > w) {
				lines.addElement(s.substring(start, end));
				// Skips the space that ended the line.
				start = end + 1;
			}
			end = stop;
		}
		lines.addElement(s.substring(start));
		// At least one line per page, even when the box is shorter than a line.
		int perPage = Math.max(1, h / f.getHeight());
		// Rounds up. Example: 7 lines at 3 per page give 3 pages.
		pages = (lines.size() + perPage - 1) / perPage;
		g.setFont(f);
		g.setColor(0xFFFFFF);
		for (int i = page * perPage; i < lines.size() && i < (page + 1) * perPage; i++) {
			g.drawString((String) lines.elementAt(i), x, y + (i - page * perPage) * f.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}

	// s without its style escapes (a backslash and a digit).
	private static String plain(String s) {
		if (s.indexOf('\\') < 0) {
			return s;
		}
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A backslash and its digit are dropped together; a backslash followed by anything
			// else is kept.
			if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '9') {
				i++;
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}
}
