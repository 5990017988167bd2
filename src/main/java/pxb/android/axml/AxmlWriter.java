/*
 * Encodes the visitor calls it receives as an Android binary XML document. The calls are kept in
 * body as 32-bit words, where a String stands in for its later pool index. start pushes its
 * chunk's position, each attr grows the open element's size and count, and end pops it. Namespace
 * end chunks are queued and follow the closing of the root. Root attributes take the static
 * package, version name and version code, so setNewPackageName must be called before the tree is
 * sent. toByteArray builds a UTF-16 pool and then writes the resource map and body.
 */
package pxb.android.axml;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Builds a binary XML document from the nodes it gets; the root takes the values set here. */
public class AxmlWriter extends AxmlVisitor {
	/**
	 * Static, so the values are shared by every writer.
	 */
	private static String newPackageName, newVersionName;
	private static int newVersionCode;
	// Chunk words after the resource map: a String stands for its pool index, null for -1.
	private final List<Object> body = new ArrayList<>(), nsEnds = new ArrayList<>();
	// Attribute names with a resource id come first in the pool.
	private final List<String> names = new ArrayList<>();
	private final List<Integer> ids = new ArrayList<>();
	private final ArrayDeque<Integer> open = new ArrayDeque<>();

	public AxmlWriter() {
		super(null);
	}

	public static void setNewPackageName(String pkg, String versionName, int versionCode) {
		newPackageName = pkg;
		newVersionName = versionName;
		newVersionCode = versionCode;
	}

	public void ns(String prefix, String uri) {
		body.addAll(Arrays.asList(0x00100100, 24, 0, -1, prefix, uri));
		// Each end is inserted at the front, so the last namespace declared is the first one
		// closed.
		nsEnds.addAll(0, Arrays.asList(0x00100101, 24, 0, -1, prefix, uri));
	}

	public void start(String ns, String name, int line) {
		open.push(body.size());
		// 0x00140014 packs attribute start 20 and attribute size 20. The next word holds the
		// attribute count.
		body.addAll(Arrays.asList(0x00100102, 36, line, -1, ns, name, 0x00140014, 0, 0));
	}

	public void attr(String ns, String name, int resourceId, String raw, int type, Object value) {
		// A depth of exactly 1 means the attribute belongs to the root element.
		if (open.size() == 1) {
			if (resourceId == 0x0101021b) {
				type = 0x10;
				raw = null;
				value = newVersionCode;
			} else if (resourceId == 0x0101021c || resourceId == 0 && "package".equals(name)) {
				type = 3;
				raw = resourceId == 0 ? newPackageName : newVersionName;
				value = raw;
			}
		}
		if (resourceId != 0 && !ids.contains(resourceId)) {
			ids.add(resourceId);
			names.add(name);
		}
		// A name with a resource id is stored as an Integer index, which equals its pool index.
		// The type sits in the top byte, so type 3 gives 0x03000008.
		body.addAll(Arrays.asList(ns, resourceId == 0 ? name : ids.indexOf(resourceId), raw, type << 24 | 8, value));
		int at = open.peek();
		// Each attribute adds 20 bytes, so two attributes make a 36 + 40 = 76 byte chunk.
		body.set(at + 1, (Integer) body.get(at + 1) + 20);
		body.set(at + 7, (Integer) body.get(at + 7) + 1);
	}

	public void end() {
		int at = open.pop();
		body.addAll(Arrays.asList(0x00100103, 24, body.get(at + 2), -1, body.get(at + 4), body.get(at + 5)));
		if (open.isEmpty())
			body.addAll(nsEnds);
	}

	public byte[] toByteArray() {
		List<String> strings = new ArrayList<>(names);
		for (Object o : body)
			if (o instanceof String && strings.lastIndexOf(o) < names.size())
				strings.add((String) o);
		// 28 header bytes, plus 4 offset bytes per string. Each string takes its length word, 2
		// bytes per character and a terminator. Strings "a" and "bc" give 36 + 6 + 8 = 50, padded
		// to 52.
		int n = strings.size(), pool = 28 + 4 * n;
		for (String s : strings)
			pool += 2 * s.length() + 4;
		pool = (pool + 3) & ~3;
		// 16 covers the file header and the resource map header.
		ByteBuffer out = ByteBuffer.allocate(16 + pool + 4 * ids.size() + 4 * body.size()).order(ByteOrder.LITTLE_ENDIAN);
		// Flags 0 marks the pool as UTF-16, and both style fields are 0.
		out.putInt(0x00080003).putInt(out.capacity()).putInt(0x001c0001).putInt(pool).putInt(n).putInt(0).putInt(0).putInt(28 + 4 * n).putInt(0);
		for (int i = 0, o = 0; i < n; o += 2 * strings.get(i++).length() + 4)
			out.putInt(o);
		for (String s : strings) {
			// Characters written through the view do not move out's position.
			out.putShort((short) s.length()).asCharBuffer().put(s);
			// Skips the characters and a zero terminator, since the buffer starts zero-filled.
			out.position(out.position() + 2 * s.length() + 2);
		}
		out.position(8 + pool).putInt(0x00080180).putInt(8 + 4 * ids.size());
		for (int id : ids)
			out.putInt(id);
		for (Object o : body)
			out.putInt(o == null ? -1 : o instanceof String ? strings.lastIndexOf(o) : (Integer) o);
		return out.array();
	}
}
