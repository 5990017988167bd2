/*
 * Parses an Android binary XML document and replays its element tree as calls on an AxmlVisitor.
 * create loads the whole stream into a little-endian buffer and checks the first word. accept then
 * walks the chunks in file order. The string pool chunk fills strings and the resource map chunk
 * fills ids. Namespace, element-start and element-end chunks become ns, start, attr and end calls,
 * with their strings resolved through str. The pool must come before any chunk that names a
 * string.
 */
package pxb.android.axml;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** Reads an Android binary XML document and hands its nodes to a visitor. */
public class AxmlReader {
	private ByteBuffer in;
	private String[] strings;

	public static AxmlReader create(InputStream is) throws IOException {
		AxmlReader rd = new AxmlReader();
		rd.in = ByteBuffer.wrap(is.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
		if (rd.in.limit() < 4 || rd.in.getInt(0) != 0x00080003)
			throw new IOException("not a binary xml");
		return rd;
	}

	public void accept(AxmlVisitor av) {
		int[] ids = {};
		// Chunks start after the 8-byte file header, and each chunk's own size word at p+4 gives
		// the offset of the next one.
		for (int p = 8; p < in.limit(); p += in.getInt(p + 4)) {
			int type = in.getShort(p);
			if (type == 0x0001) {
				readStrings(p);
			} else if (type == 0x0180) {
				// The chunk size includes its 8-byte header, so a 16-byte map holds 16/4 - 2 = 2
				// ids.
				ids = new int[in.getInt(p + 4) / 4 - 2];
				// asIntBuffer starts at the current position and keeps the little-endian order.
				in.position(p + 8).asIntBuffer().get(ids);
			} else if (type == 0x0100) {
				av.ns(str(in.getInt(p + 16)), str(in.getInt(p + 20)));
			} else if (type == 0x0102) {
				av.start(str(in.getInt(p + 16)), str(in.getInt(p + 20)), in.getInt(p + 8));
				// The first attribute sits at the chunk's header size (p+2) plus the attribute
				// start (p+24), for example 16 + 20 = p+36.
				int a = p + in.getShort(p + 2) + in.getShort(p + 24);
				for (int i = 0; i < in.getShort(p + 28); i++, a += in.getShort(p + 26)) {
					// The name is a pool index, and it also indexes ids, because names with
					// resource ids lead the pool.
					int name = in.getInt(a + 4), t = in.get(a + 15), data = in.getInt(a + 16);
					av.attr(str(in.getInt(a)), str(name), name < ids.length ? ids[name] : 0,
							str(in.getInt(a + 8)), t, t == 3 ? str(data) : data);
				}
			} else if (type == 0x0103) {
				av.end();
			}
		}
	}

	private void readStrings(int p) {
		strings = new String[in.getInt(p + 8)];
		for (int i = 0; i < strings.length; i++) {
			int o = p + in.getInt(p + 20) + in.getInt(p + 28 + 4 * i);
			// A pool with flag 0x100 is decoded as UTF-8, and any other pool as UTF-16LE.
			if ((in.getInt(p + 16) & 0x100) != 0) {
				// Skips the character count, which takes two bytes when its first byte has the
				// high bit set.
				o += in.get(o) < 0 ? 2 : 1;
				int len = in.get(o++) & 0xff;
				if (len > 0x7f)
					len = (len & 0x7f) << 8 | in.get(o++) & 0xff;
				strings[i] = new String(in.array(), o, len, StandardCharsets.UTF_8);
			} else {
				// A UTF-16 entry is a 16-bit character count followed by two bytes per character.
				strings[i] = new String(in.array(), o + 2, in.getShort(o) * 2, StandardCharsets.UTF_16LE);
			}
		}
	}

	private String str(int i) {
		return i < 0 ? null : strings[i];
	}
}
