package pxb.android.axml;

/** Gets the nodes of a binary XML document in file order and passes each on. */
public class AxmlVisitor {
	private final AxmlVisitor av;

	public AxmlVisitor(AxmlVisitor av) {
		this.av = av;
	}

	public void ns(String prefix, String uri) {
		av.ns(prefix, uri);
	}

	public void start(String ns, String name, int line) {
		av.start(ns, name, line);
	}

	// value is a String for type 3 (a string), else the Integer data.
	public void attr(String ns, String name, int resourceId, String raw, int type, Object value) {
		av.attr(ns, name, resourceId, raw, type, value);
	}

	public void end() {
		av.end();
	}
}
