package unnamed;

/** Mutable string backed by a StringBuffer. */
final class Text {
	private final StringBuffer buffer;

	Text(int capacity) {
		buffer = new StringBuffer(capacity);
	}

	Text(String s) {
		buffer = new StringBuffer(s);
	}

	public final Text append(String s) {
		buffer.append(s);
		return this;
	}

	public final Text append(Text t) {
		buffer.append(t.toString());
		return this;
	}

	public final Text append(int n) {
		buffer.append(n);
		return this;
	}

	public final void setLength(int length) {
		buffer.setLength(length);
	}

	// A new Text: this with \0 replaced by arg.
	public final Text format(int arg) {
		// Only \0 is filled here, since args holds one value. For example "\0 km" with 5 gives "5
		// km".
		return fill(new Text(32), toString(), new String[] { String.valueOf(arg) });
	}

	// A new Text: this with \N replaced by args[N].
	public final Text format(Text[] args) {
		String[] values = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			values[i] = args[i].toString();
		}
		return fill(new Text(32), toString(), values);
	}

	public final String toString() {
		return buffer.toString();
	}

	// Appends template to out with each \N replaced by args[N]; returns out.
	static Text fill(Text out, String template, String[] args) {
		int from = 0;
		// The loop stops one char early, so a trailing backslash is copied as it is.
		for (int i = 0; i + 1 < template.length(); i++) {
			char c = template.charAt(i + 1);
			// Only one digit is read: "\12" gives args[1] followed by "2". A backslash before a
			// non-digit is copied literally.
			if (template.charAt(i) == '\\' && c >= '0' && c <= '9') {
				// \N needs args.length > N.
				out.append(template.substring(from, i)).append(args[c - '0']);
				from = i + 2;
				i++;
			}
		}
		return out.append(template.substring(from));
	}
}
